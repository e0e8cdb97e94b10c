// Stand-in for the host platform: the start's commands for the agent tool jobs (third-party OpenAPI tools, platform action tools).
package host;

import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.agent.handler.AgentHandlerFactory;
import thirdparty.ThirdPartyApiStandIn;

public class ToolJobs {

    static final String SESSION = "tool-session";

    static void register(Map<String, GaiHost.Job> jobs) {
        // The third-party API stand-in the seeded tools point at: api-server <port>
        jobs.put("api-server", a -> "third-party API on http://127.0.0.1:" + ThirdPartyApiStandIn.start(Integer.parseInt(a[0])));
        // J28 the agent server's request to call a third-party OpenAPI tool: tool-openapi <toolId> <toolParams JSON>
        jobs.put("tool-openapi", a -> toolRequest("request.tool.third_openapi", a));
        // J29 the agent server's request to run a platform action tool: tool-action <toolId> <toolParams JSON>
        jobs.put("tool-action", a -> toolRequest("request.tool.cosmic_action", a));
    }

    /** The request as the agent server sends it on the session's msgwatch socket, through the same handler entry; gives back the reply. */
    static String toolRequest(String type, String[] a) {
        if (FlowCacheData.getContext(SESSION) == null) {
            GaiHost.context(SLIDEENV.AGENT, SESSION, 0L);
        }
        JSONObject request = new JSONObject(true);
        request.put("requiredParams", new JSONObject(true).fluentPut("type", type)
                .fluentPut("requestId", UUID.randomUUID().toString()).fluentPut("version", "1.0"));
        request.put("bizParams", new JSONObject(true).fluentPut("toolId", Long.parseLong(a[0]))
                .fluentPut("toolParams", JSON.parseObject(GaiHost.text(a, 1))));
        WsRequestParams reply = AgentHandlerFactory.runHandler(SESSION,
                JSON.parseObject(request.toJSONString(), WsRequestParams.class));
        return reply.getRequiredParams().getType() + " " + JSON.toJSONString(reply.getBizParams());
    }
}
