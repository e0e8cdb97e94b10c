package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.SLIDEENV;

class LLMHandlerTest {

    private Context context;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        HostTestSupport.RECEIVED.clear();
        context = Context.create(SLIDEENV.ASSISTANT, "llm-" + System.nanoTime(), "root", 0L, "page", "biz", null);
    }

    private Result call(long promptId, boolean sync, boolean stream, String input) {
        LLMMessage message = new LLMMessage();
        message.setPromptId(promptId);
        message.setSync(sync);
        message.setStream(stream);
        message.setUserInput(input);
        message.setParamMap(new java.util.HashMap<>());
        HostTestSupport.Received callback = new HostTestSupport.Received();
        callback.setParseOutput(true);
        message.setCallbackMessage(callback);
        return HandlerFactory.runHandler(context, message);
    }

    @Test
    void syncCallAnswersAndCarriesHistoryIntoTheNextCall() {
        Result first = call(601, true, false, "first question");
        assertEquals("0", first.getErrorCode().getCode());
        assertEquals("first question", first.getData().get("llmValue"));
        // the stand-in echoes the last user message; history of the session goes with the next call
        Result second = call(601, true, false, "second question");
        assertEquals("second question", second.getData().get("llmValue"));
        assertEquals(4, kd.ai.gai.core.service.ChatHistoryService.getPromptHistory(context.getChatSessionId(), 3, 601).size());
    }

    @Test
    void streamedPiecesArriveInOrderAndEndOnce() throws InterruptedException {
        Result result = call(602, false, true, "tell me a short story about a cat");
        assertEquals("0", result.getErrorCode().getCode());
        HostTestSupport.await(() -> HostTestSupport.RECEIVED.stream().anyMatch(LLMParsedMessage::isEnd));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < HostTestSupport.RECEIVED.size(); i++) {
            assertEquals(i, HostTestSupport.RECEIVED.get(i).getSeqNo());
            text.append(HostTestSupport.RECEIVED.get(i).getLlmValue());
        }
        assertEquals(1, HostTestSupport.RECEIVED.stream().filter(LLMParsedMessage::isEnd).count());
        assertTrue(HostTestSupport.RECEIVED.get(HostTestSupport.RECEIVED.size() - 1).isEnd());
        assertEquals("tell me a short story about a cat", text.toString());
    }

    @Test
    void jsonReplyFillsTheOutVariables() throws InterruptedException {
        call(603, false, false, "{\"city\": \"Paris\"}");
        HostTestSupport.await(() -> !HostTestSupport.RECEIVED.isEmpty());
        assertEquals("Paris", HostTestSupport.RECEIVED.get(0).getJsonValue().get("city"));
        assertEquals("{\"city\": \"Paris\"}", HostTestSupport.RECEIVED.get(0).getJsonValue().get("prompt_output"));
    }
}
