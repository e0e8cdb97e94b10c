// Stand-in for the host platform: the start's commands for the LLM jobs (prompt calls, stop, API, microservice, playground, transfer).
package host;

import java.util.HashMap;
import java.util.Map;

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
            HostCallbackMessage callback = new HostCallbackMessage();
            callback.setParseOutput(true);
            return call(SLIDEENV.ASSISTANT, a, callback);
        });
        // J5 stop a streaming answer (and a flow, when a flow id is given): stop <taskId|last> [flowId]
        jobs.put("stop", a -> {
            StopStreamMessage message = new StopStreamMessage();
            message.setTaskId("last".equals(a[0]) ? last : a[0]);
            message.setFlowId(a.length > 1 ? Long.parseLong(a[1]) : 0L);
            return HandlerFactory.runHandler(GaiHost.context(SLIDEENV.ASSISTANT, session, 0L), message);
        });
        // J8 prompt playground test, the playground form's part: playground <promptId> stream|async <input...>
        jobs.put("playground", a -> call(SLIDEENV.PLAYGROUND, a, new PromptTestCallbackMessage()));
        jobs.put("session", a -> session = a[0]);
        jobs.put("wait", a -> {
            Thread.sleep(Long.parseLong(a[0]));
            return "waited";
        });
    }

    /** A prompt call from the page of env: <promptId> sync|stream|async <input...>; its task id is kept for `stop last`. */
    private static Result call(SLIDEENV env, String[] a, LLMParsedMessage callback) {
        LLMMessage message = new LLMMessage();
        message.setPromptId(Long.parseLong(a[0]));
        message.setSync("sync".equals(a[1]));
        message.setStream("stream".equals(a[1]));
        message.setUserInput(GaiHost.text(a, 2));
        message.setParamMap(new HashMap<>());
        message.setCallbackMessage(callback);
        Result result = HandlerFactory.runHandler(GaiHost.context(env, session, 0L), message);
        last = result.getTaskId();
        return result;
    }
}
