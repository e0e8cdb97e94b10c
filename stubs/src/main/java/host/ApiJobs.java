// Stand-in for the host platform: the start's commands for the OpenAPI and microservice prompt calls and the LLM transfer (J6, J7, J30).
package host;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.api.websocket.query.WsRequestParams;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.service.agent.GPTPromptService;
import kd.ai.gai.core.service.agent.handler.AgentHandlerFactory;

public class ApiJobs {

    static void register(Map<String, GaiHost.Job> jobs) {
        // J6 OpenAPI prompt call: api-prompt <promptId> stream|whole <input...>
        jobs.put("api-prompt", a -> {
            Context context = Context.create4API();
            APILLMMessage message = new APILLMMessage();
            message.setPromptId(Long.parseLong(a[0]));
            message.setStream("stream".equals(a[1]));
            message.setUserInput(GaiHost.text(a, 2));
            return HandlerFactory.runHandler(context, message);
        });
        // J7 microservice prompt call, answered at once: mservice-prompt <promptId> <input...>
        jobs.put("mservice-prompt", a -> {
            GptPrompt prompt = new GptPrompt();
            prompt.setPromptId(Long.parseLong(a[0]));
            prompt.setInput(GaiHost.text(a, 1));
            return GPTPromptService.syncCall(prompt, Context.create4API().getChatSessionId());
        });
        // J7 microservice prompt call whose result goes to the caller's service:
        // mservice-async <promptId> <cloudId> <appId> <service> <method> <input...>
        jobs.put("mservice-async", a -> {
            Context context = Context.create4API();
            LLMMessage message = new LLMMessage();
            message.setPromptId(Long.parseLong(a[0]));
            message.setUserInput(GaiHost.text(a, 5));
            message.setCallbackMessage(callbackTo(a[1], a[2], a[3], a[4]));
            return MserviceResultHelper.build(context.getChatSessionId(), HandlerFactory.runHandler(context, message));
        });
        // J7 behind the licence check: the end piece LLMHandler.callback hands on for such a call.
        // mservice-deliver bos|isv:<prefix>|<cloudId> <appId> <service> <method> <llmValue...>
        jobs.put("mservice-deliver", a -> {
            MserviceLLMCallbackMessage message = callbackTo(a[0], a[1], a[2], a[3]);
            message.setChatSessionId(Context.create4API().getChatSessionId());
            message.setTaskId("host-task");
            message.setErrCode("0");
            message.setErrMsg("success");
            message.setEnd(true);
            message.setLlmValue(GaiHost.text(a, 4));
            HandlerFactory.callback(message);
            return "delivered";
        });
        // J30 request.llm.completion from the agent server: llm-transfer <serviceNumber> <input...>
        jobs.put("llm-transfer", a -> {
            JSONObject user = new JSONObject().fluentPut("role", "user").fluentPut("content", GaiHost.text(a, 1));
            JSONObject bizParams = new JSONObject().fluentPut("llm", a[0])
                    .fluentPut("llmParam", new JSONObject().fluentPut("messages", new JSONArray(Collections.singletonList(user))));
            WsRequestParams request = new WsRequestParams("request.llm.completion", "host-request", bizParams);
            return AgentHandlerFactory.runHandler(LlmJobs.session, request).getBizParams();
        });
    }

    private static MserviceLLMCallbackMessage callbackTo(String cloud, String appId, String service, String method) {
        MserviceLLMCallbackMessage message = new MserviceLLMCallbackMessage();
        if (cloud.startsWith("isv:")) {
            message.setCloudId("isv");
            message.setFactoryQualifiedPrefix(cloud.substring(4));
        } else {
            message.setCloudId(cloud);
        }
        message.setAppId(appId);
        message.setServiceName(service);
        message.setMethodName(method);
        return message;
    }
}
