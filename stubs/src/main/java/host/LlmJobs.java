// Stand-in for the host platform: the start's commands for the LLM jobs (prompt calls, stop, API, microservice, playground, transfer).
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.SLIDEENV;

public class LlmJobs {

    /** What the host's caller gets back from an async prompt call: each piece, printed in order. */
    public static class HostCallbackMessage extends LLMParsedMessage {
    }

    public static class HostCallbackHandler implements IActionCallBack<HostCallbackMessage> {
        @Override
        public void callback(HostCallbackMessage m) {
            System.out.println("[callback] task=" + m.getTaskId() + " seq=" + m.getSeqNo() + " end=" + m.isEnd()
                    + " err=" + m.getErrCode() + " value=" + m.getLlmValue()
                    + (m.getJsonValue() == null ? "" : " json=" + m.getJsonValue()));
        }
    }

    static String session = "host-session";
    /** The task id of the last async prompt or playground call, for `stop last`. */
    static String last;

    static void register(Map<String, GaiHost.Job> jobs) {
        HandlerFactory.registerCallbackHandler(HostCallbackMessage.class, HostCallbackHandler.class);
        // J4 prompt call from the side panel: prompt <promptId> sync|stream|async <input...>
        jobs.put("prompt", a -> {
            Context context = Context.create(SLIDEENV.ASSISTANT, session, "root-page", 0L, "assistant-page", "biz-page", null);
            LLMMessage message = new LLMMessage();
            message.setPromptId(Long.parseLong(a[0]));
            message.setSync("sync".equals(a[1]));
            message.setStream("stream".equals(a[1]));
            message.setUserInput(String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
            message.setParamMap(new HashMap<>());
            HostCallbackMessage callback = new HostCallbackMessage();
            callback.setParseOutput(true);
            message.setCallbackMessage(callback);
            Result result = HandlerFactory.runHandler(context, message);
            last = result.getTaskId();
            return result;
        });
        // J5 stop a streaming answer (and a flow, when a flow id is given): stop <taskId|last> [flowId]
        jobs.put("stop", a -> {
            Context context = Context.create(SLIDEENV.ASSISTANT, session, "root-page", 0L, "assistant-page", "biz-page", null);
            StopStreamMessage message = new StopStreamMessage();
            message.setTaskId("last".equals(a[0]) ? last : a[0]);
            message.setFlowId(a.length > 1 ? Long.parseLong(a[1]) : 0L);
            return HandlerFactory.runHandler(context, message);
        });
        // J8 prompt playground test, the playground form's part: playground <promptId> stream|async <input...>
        jobs.put("playground", a -> {
            Context context = Context.create(SLIDEENV.PLAYGROUND, session, "root-page", 0L, "playground-page", "biz-page", null);
            LLMMessage message = new LLMMessage();
            message.setPromptId(Long.parseLong(a[0]));
            message.setStream("stream".equals(a[1]));
            message.setUserInput(String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
            message.setParamMap(new HashMap<>());
            message.setCallbackMessage(new PromptTestCallbackMessage());
            Result result = HandlerFactory.runHandler(context, message);
            last = result.getTaskId();
            return result;
        });
        jobs.put("session", a -> session = a[0]);
        jobs.put("wait", a -> {
            Thread.sleep(Long.parseLong(a[0]));
            return "waited";
        });
    }
}
