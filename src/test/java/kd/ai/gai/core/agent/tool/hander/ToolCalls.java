package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.trace.entity.BaseResult;
import thirdparty.ThirdPartyApiStandIn;

/** A tool config pointing at the third-party API stand-in, and calls of it as OpenAPIService makes them. */
final class ToolCalls {

    private ToolCalls() {
    }

    static int port() throws Exception {
        HostTestSupport.boot();
        return ThirdPartyApiStandIn.start(20080);
    }

    /** /items/{id} (id declared on the path) with getItem (q in query, X-Trace in header, c in cookie) and postItem. */
    static String config(String prefix, String authtype, String authKey, Object auth) throws Exception {
        String doc = "{'openapi':'3.0.1','servers':[{'url':'http://127.0.0.1:" + port() + prefix + "'}],'paths':{'/items/{id}':{"
                + "'parameters':[{'name':'id','in':'path'}],"
                + "'get':{'operationId':'getItem','parameters':[{'name':'q','in':'query'},{'name':'X-Trace','in':'header'},{'name':'c','in':'cookie'}]},"
                + "'post':{'operationId':'postItem'}}}}";
        JSONObject config = new JSONObject().fluentPut("authtype", authtype).fluentPut("swaggerSchema", JSON.parseObject(doc));
        return config.fluentPut(authKey, auth).toJSONString();
    }

    static BaseResult call(String config, String toolParams) {
        return OpenAPIService.callOpenAPITool(config, JSON.parseObject(toolParams));
    }

    /** The request the API stand-in echoed back. */
    static JSONObject echo(BaseResult result) {
        return JSON.parseObject(((JSONObject) result.getData()).getString("output"));
    }
}
