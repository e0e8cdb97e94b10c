package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

class PromptTestHandlerTest {

    private Context context;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        context = Context.create(SLIDEENV.PLAYGROUND, "pg-" + System.nanoTime(), "root", 0L, "playground", "biz", null);
    }

    private String playground(long promptId, boolean stream, String input) {
        LLMMessage message = new LLMMessage();
        message.setPromptId(promptId);
        message.setStream(stream);
        message.setUserInput(input);
        message.setParamMap(new java.util.HashMap<>());
        message.setCallbackMessage(new PromptTestCallbackMessage());
        return HandlerFactory.runHandler(context, message).getTaskId();
    }

    /** Each action pushed with key gai_gpt_playground for this session: its type, then its data. */
    private List<JSONObject> pushed() {
        List<JSONObject> actions = new ArrayList<>();
        for (PushMessage push : PushServiceHelper.getPushed()) {
            JSONObject update = JSON.parseArray(push.getContent()).getJSONObject(0).getJSONArray("p").getJSONObject(0)
                    .getJSONArray("actions").getJSONObject(0).getJSONArray("p").getJSONObject(0);
            for (Object o : update.getJSONObject("v").getJSONArray("actionList")) {
                JSONObject action = (JSONObject) o;
                JSONObject data = action.getJSONObject("data");
                if ("gai_gpt_playground".equals(update.getString("k")) && context.getChatSessionId().equals(data.getString("id"))) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    @Test
    void streamedTestPushesPiecesInOrderThenOneEnd() throws InterruptedException {
        String taskId = playground(602, true, "tell me a short story about a cat");
        HostTestSupport.await(() -> pushed().stream().anyMatch(a -> "streamDone".equals(a.getString("type"))));
        Thread.sleep(200);
        List<JSONObject> actions = pushed();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < actions.size() - 1; i++) {
            assertEquals("chat", actions.get(i).getString("type"));
            assertEquals(i, actions.get(i).getJSONObject("data").getIntValue("index"));
            text.append(actions.get(i).getJSONObject("data").getString("message"));
        }
        assertEquals("tell me a short story about a cat", text.toString());
        assertEquals("streamDone", actions.get(actions.size() - 1).getString("type"));
        assertEquals(taskId, actions.get(actions.size() - 1).getJSONObject("data").getString("taskId"));
    }

    @Test
    void aWholeAnswerAndAnErrorArePushedOnceEach() throws InterruptedException {
        playground(601, false, "what is the capital of France?");
        HostTestSupport.await(() -> !pushed().isEmpty());
        Thread.sleep(200);
        List<JSONObject> actions = pushed();
        assertEquals(1, actions.size());
        assertEquals("what is the capital of France?", actions.get(0).getJSONObject("data").getString("message"));

        // an error notice from the model, as LLMHandler forwards it
        PushServiceHelper.clear();
        PromptTestCallbackMessage error = new PromptTestCallbackMessage();
        error.setChatSessionId(context.getChatSessionId());
        error.setTaskId("1");
        error.setStream(true);
        error.setErrCode("500");
        error.setErrMsg("model failed");
        HandlerFactory.callback(error);
        actions = pushed();
        assertEquals(1, actions.size());
        assertEquals("error", actions.get(0).getString("type"));
    }
}
