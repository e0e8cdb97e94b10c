/*
 * Tests what prompt runs from the playground push to that page. playground sends the prompt with a
 * PromptTestCallbackMessage and returns the task id. pushed reads back the actions pushed to the
 * context's assistant page, each a JSON object with a type and data. The tests wait for the
 * expected push and then sleep briefly, so any extra late push would show up in the count.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

class PromptTestHandlerTest {

    private Context context;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        context = HostTestSupport.context(SLIDEENV.PLAYGROUND);
    }

    private String playground(long promptId, boolean stream, String input) {
        return HostTestSupport.prompt(context, promptId, false, stream, input, new PromptTestCallbackMessage()).getTaskId();
    }

    /** Each action pushed to the playground page. */
    private List<JSONObject> pushed() {
        return HostTestSupport.pushedActions(context.getAssistantPageId());
    }

    @Test
    void streamedTestPushesPiecesInOrderThenOneEnd() throws InterruptedException {
        String taskId = playground(602, true, "tell me a short story about a cat");
        // The closing streamDone action is what the test waits for, and the sleep after it gives
        // any stray push time to arrive before order and count are checked.
        HostTestSupport.await(() -> pushed().stream().anyMatch(a -> "streamDone".equals(a.getString("type"))));
        Thread.sleep(200);
        List<JSONObject> actions = pushed();
        StringBuilder text = new StringBuilder();
        // Every action except the last is a chat piece whose index matches its position.
        for (int i = 0; i < actions.size() - 1; i++) {
            assertEquals("chat", actions.get(i).getString("type"));
            assertEquals(i, actions.get(i).getJSONObject("data").getIntValue("index"));
            text.append(actions.get(i).getJSONObject("data").getString("message"));
        }
        assertEquals("tell me a short story about a cat", text.toString());
        assertEquals("streamDone", actions.get(actions.size() - 1).getString("type"));
        // The closing action names the same task id that playground returned.
        assertEquals(taskId, actions.get(actions.size() - 1).getJSONObject("data").getString("taskId"));
    }

    @Test
    void aWholeAnswerAndAnErrorArePushedOnceEach() throws InterruptedException {
        playground(601, false, "what is the capital of France?");
        HostTestSupport.await(() -> !pushed().isEmpty());
        Thread.sleep(200);
        List<JSONObject> actions = pushed();
        // A non-streamed answer is pushed as a single action holding the whole text.
        assertEquals(1, actions.size());
        assertEquals("what is the capital of France?", actions.get(0).getJSONObject("data").getString("message"));

        // an error notice from the model, as LLMHandler forwards it
        PushServiceHelper.clear();
        PromptTestCallbackMessage error = new PromptTestCallbackMessage();
        error.setChatSessionId(context.getChatSessionId());
        error.setTaskId("1");
        // Even though this message is marked as streamed, the non-zero code makes it a single
        // error push, not a chat piece.
        error.setStream(true);
        error.setErrCode("500");
        error.setErrMsg("model failed");
        // The pushes are read right after this call without waiting, so the error push must
        // already have happened when callback returns.
        HandlerFactory.callback(error);
        // The earlier clear means this list holds only what the error callback pushed.
        actions = pushed();
        assertEquals(1, actions.size());
        assertEquals("error", actions.get(0).getString("type"));
    }
}
