/*
 * Checks that LLM completion requests from the agent server are answered through the AICC gateway.
 * The request goes both through the transfer-session socket handler and straight to
 * GaiLLMTransferService.llmPromptRequest. A test swaps the gateway by registering an Aicc with
 * DispatchServiceHelper under ai, aicc and AiccService. That Aicc maps every service number to one
 * model code and answers with a fixed error code, the request JSON as the result, and a fixed
 * message.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.agent.entity.LLMTransferRequestBizParams;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.service.agent.handler.AgentHandlerFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.servicehelper.DispatchServiceHelper;

class GaiLLMTransferServiceTest {

    /** An AICC that maps every service to one model and answers with the given code, echoing what it was sent. */
    public static class Aicc {
        /**
         * Model code that getService returns for every service number.
         */
        final String llm;
        /**
         * Error code put into every syncService answer; 0 is the success case in the tests below.
         */
        final String errorCode;

        Aicc(String llm, String errorCode) {
            this.llm = llm;
            this.errorCode = errorCode;
        }

        public Map<String, Object> getService(String serviceNumber) {
            return Collections.singletonMap("llm", llm);
        }

        /**
         * Returns paramJson unchanged as the result, so a test can read the exact request sent to
         * the gateway. The message is quota exceeded in every answer, and it only surfaces when
         * errorCode marks a failure.
         */
        public Map<String, String> syncService(Map<String, String> ctx, String serviceNumber, String paramJson) {
            Map<String, String> answer = new HashMap<>();
            answer.put("errorCode", errorCode);
            answer.put("result", paramJson);
            answer.put("message", "quota exceeded");
            return answer;
        }
    }

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    /**
     * Builds bizParams with the service number under llm and one user message under
     * llmParam.messages. Both the socket handler and LLMTransferRequestBizParams read this shape.
     */
    private static JSONObject bizParams(String llm) {
        JSONObject user = new JSONObject().fluentPut("role", "user").fluentPut("content", "What is the capital of France?");
        return new JSONObject().fluentPut("llm", llm)
                .fluentPut("llmParam", new JSONObject().fluentPut("messages", new JSONArray(Collections.singletonList(user))));
    }

    @Test
    void llmCompletionRequestIsAnsweredThroughAicc() {
        WsRequestParams request = new WsRequestParams("request.llm.completion", "r1", bizParams("svc_azure"));
        WsRequestParams reply = AgentHandlerFactory.runHandler("transfer-session", request);
        // The reply type is the request type with request replaced by response.
        assertEquals("response.llm.completion", reply.getRequiredParams().getType());
        BaseResult result = (BaseResult) reply.getBizParams();
        assertEquals("0", result.getErrCode());
        // The result data is completion-shaped JSON, and its first choice's message content is the
        // question that was sent.
        assertEquals("What is the capital of France?", JSON.parseObject((String) result.getData())
                .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));

        // the gateway fails: the agent gets a failure reply, not its own request back
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new Aicc("AZURE_GPT_35", "0") {
            @Override
            public Map<String, String> syncService(Map<String, String> ctx, String serviceNumber, String paramJson) {
                throw new IllegalStateException("AICC unavailable");
            }
        });
        reply = AgentHandlerFactory.runHandler("transfer-session", new WsRequestParams("request.llm.completion", "r2", bizParams("svc_azure")));
        assertEquals("AICC unavailable", ((BaseResult) reply.getBizParams()).getErrMsg());
    }

    @Test
    void unsupportedModelsAndAiccErrorsAreFailures() {
        // A service whose model is not supported is refused with the unsupported-model message. A
        // registered model code that the service does not handle fails the same way.
        assertEquals("暂不支持该模型", call("svc_unknown").getErrMsg());
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new Aicc("DOUBAO_PRO_4K", "0"));
        assertEquals("暂不支持该模型", call("svc_doubao").getErrMsg());
        // A gateway errorCode other than 0 becomes errCode 1, with the gateway's message as
        // errMsg.
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new Aicc("AZURE_GPT_35", "ai.aicc.500"));
        BaseResult failed = call("svc_azure");
        assertEquals("1", failed.getErrCode());
        assertEquals("quota exceeded", failed.getErrMsg());
    }

    @Test
    void moonshotRequestsNameTheirModel() {
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new Aicc("MOONSHOT_V1_32K", "0"));
        // For this model code, the JSON sent to the gateway, read back from the echoed result,
        // names its model in lowercase with dashes.
        assertEquals("moonshot-v1-32k", JSON.parseObject((String) call("svc_kimi").getData()).getString("model"));
    }

    private static BaseResult call(String llm) {
        // Converts the JSON bizParams to LLMTransferRequestBizParams and calls the service
        // directly, without the socket handler.
        return GaiLLMTransferService.llmPromptRequest(bizParams(llm).toJavaObject(LLMTransferRequestBizParams.class));
    }
}
