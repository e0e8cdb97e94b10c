/*
 * Sends tool requests the way the agent server's socket delivers them: each is parsed into
 * WsRequestParams and run through AgentHandlerFactory. request asserts that the reply type matches
 * and that the status is success, then returns the tool's output parsed as JSON. An HTTP server
 * started on port 20080 before each test answers the tool calls. Its reply carries the request's
 * method, path, query and headers, which the tests read from the output.
 */
package kd.ai.gai.core.service.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.trace.entity.BaseResult;
import thirdparty.ThirdPartyApiStandIn;

/** The agent server's tool requests, as they arrive on the session's socket, on the seeded tools (examples/seed-tool.json). */
class ToolRequestHandlersTest {

    private String session;

    @BeforeEach
    void boot() throws Exception {
        HostTestSupport.boot();
        ThirdPartyApiStandIn.start(20080);
        session = HostTestSupport.context(SLIDEENV.AGENT).getChatSessionId();
    }

    private JSONObject request(String type, long toolId, String toolParams) {
        // The text uses single quotes, which fastjson accepts. toolParams is spliced in unquoted,
        // so it must itself be JSON object text.
        String text = "{'requiredParams':{'type':'" + type + "','requestId':'r1'},'bizParams':{'toolId':" + toolId
                + ",'toolParams':" + toolParams + "}}";
        WsRequestParams reply = AgentHandlerFactory.runHandler(session, JSON.parseObject(text, WsRequestParams.class));
        // The reply type is the request type with request replaced by response, for example
        // response.tool.third_openapi.
        assertEquals(type.replace("request.", "response."), reply.getRequiredParams().getType());
        BaseResult result = (BaseResult) reply.getBizParams();
        // On failure, the assertion shows the result's errMsg.
        assertTrue(result.getStatus(), result.getErrMsg());
        // output is a JSON string inside the data, so it is parsed a second time.
        return JSON.parseObject(((JSONObject) result.getData()).getString("output"));
    }

    @Test
    void thirdOpenApiToolIsCalledAndItsAnswerHandedBack() {
        // For operation getItem, the parameter id 7 goes into the path /open/items/7, and fields
        // stays a query parameter with value name.
        JSONObject echo = request("request.tool.third_openapi", 20001,
                "{'operationId':'getItem','parameters':[{'name':'id','value':'7'},{'name':'fields','value':'name'}]}");
        assertEquals("GET /open/items/7 name", echo.getString("method") + " " + echo.getString("path") + " "
                + echo.getJSONObject("query").getString("fields"));
        // The gaiparams header carries the chat session id together with PAGE_ID biz and
        // ROOT_PAGE_ID root from the agent context.
        JSONObject gaiParams = JSON.parseObject(echo.getJSONObject("headers").getString("gaiparams"));
        assertEquals(session + " biz root", gaiParams.getString("chatSessionId") + " " + gaiParams.getString("PAGE_ID")
                + " " + gaiParams.getString("ROOT_PAGE_ID"));
    }

    @Test
    void platformActionToolRunsThroughIGPTService() {
        // Tool 20011 is given a url parameter. Its content is the reply from that address, whose
        // path here is /open/pages/about.
        JSONObject output = request("request.tool.cosmic_action", 20011,
                "{'inputParams':[{'paramName':'url','paramValue':'http://127.0.0.1:20080/open/pages/about'}]}");
        // LinkReaderAction's {content}: the page it read
        assertEquals("/open/pages/about", JSON.parseObject(output.getString("content")).getString("path"));
    }
}
