/*
 * Tests prompt calls made through HostTestSupport.prompt, which takes the prompt id, a sync flag
 * and a stream flag. A sync call returns the answer under llmValue in the Result. Async calls
 * deliver LLMParsedMessage pieces into the shared RECEIVED list, and the tests wait on that list
 * with HostTestSupport.await. Each test boots the host and gets an assistant context in boot.
 */
package kd.ai.gai.core.engine.handler;

import static kd.ai.gai.core.HostTestSupport.RECEIVED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.ChatHistoryService;

class LLMHandlerTest {

    private Context context;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        context = HostTestSupport.context(SLIDEENV.ASSISTANT);
    }

    private Result call(long promptId, boolean sync, boolean stream, String input) {
        return HostTestSupport.prompt(context, promptId, sync, stream, input);
    }

    @Test
    void syncCallAnswersAndCarriesHistoryIntoTheNextCall() {
        Result first = call(601, true, false, "first question");
        assertEquals("0", first.getErrorCode().getCode());
        assertEquals("first question", first.getData().get("llmValue"));
        // the stand-in echoes the last user message; history of the session goes with the next call
        Result second = call(601, true, false, "second question");
        assertEquals("second question", second.getData().get("llmValue"));
        // Two calls leave four history entries for prompt 601 in this session: one question and
        // one answer per call.
        assertEquals(4, ChatHistoryService.getPromptHistory(context.getChatSessionId(), 3, 601).size());
    }

    @Test
    void claude2PromptCarriesTheHistoryAsHumanAndAssistantTurns() {
        // Seeds a model service that takes a single prompt string, plus prompt 604, which uses it
        // with the prompt text "Be brief." and remembers history.
        GaiHost.seed("{\"aicc_service\":[{\"id\":503,\"number\":\"svc_claude2\",\"llm\":\"AWS_CLAUDE2_NO_STREAM\"}],"
                + "\"gai_prompt\":[{\"id\":604,\"prompt_tag\":\"Be brief.\",\"language_model\":\"svc_claude2\",\"model_style\":\"balance\",\"remembercount\":3,\"enable\":\"1\"}]}");
        HostTestSupport.RecordingAicc aicc = HostTestSupport.recordAicc();
        call(604, true, false, "first question");
        call(604, true, false, "second question");
        // The second request carries the first turn as a Human part and an Assistant part, and the
        // Assistant part is the prompt text followed by the answer "first question". The new Human
        // turn comes after them.
        assertTrue(aicc.requests.get(1).contains("\"prompt\":\"\\n\\nHuman:first question\\n\\nAssistant:Be brief.first question\\n\\nHuman:"),
                aicc.requests.get(1));
    }

    @Test
    void streamedPiecesArriveInOrderAndEndOnce() throws InterruptedException {
        Result result = call(602, false, true, "tell me a short story about a cat");
        assertEquals("0", result.getErrorCode().getCode());
        // Pieces arrive asynchronously, so the checks start only after the end piece has been
        // seen.
        HostTestSupport.await(() -> RECEIVED.stream().anyMatch(LLMParsedMessage::isEnd));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < RECEIVED.size(); i++) {
            // Sequence numbers must run from 0 with no gaps in arrival order, and the pieces
            // joined together must rebuild the input.
            assertEquals(i, RECEIVED.get(i).getSeqNo());
            text.append(RECEIVED.get(i).getLlmValue());
        }
        assertEquals(1, RECEIVED.stream().filter(LLMParsedMessage::isEnd).count());
        assertTrue(RECEIVED.get(RECEIVED.size() - 1).isEnd());
        assertEquals("tell me a short story about a cat", text.toString());
    }

    @Test
    void jsonReplyFillsTheOutVariables() throws InterruptedException {
        // Prompt 603 is called async and not streamed, and its reply is JSON. Each key of the
        // reply becomes an out variable, and the raw reply is also kept under prompt_output.
        call(603, false, false, "{\"city\": \"Paris\"}");
        HostTestSupport.await(() -> !RECEIVED.isEmpty());
        assertEquals("Paris", RECEIVED.get(0).getJsonValue().get("city"));
        assertEquals("{\"city\": \"Paris\"}", RECEIVED.get(0).getJsonValue().get("prompt_output"));
    }
}
