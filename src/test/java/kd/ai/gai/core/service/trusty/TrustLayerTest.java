/*
 * Checks the trust layer. Sensitive-word checks can stop a prompt before it reaches the model,
 * personal data is masked in the request, and the real values are restored in the reply. Each test
 * boots the host and installs a RecordingAicc, whose requests list holds what was sent to the
 * gateway, so a test can check what the model saw or that it saw nothing. call runs a prompt in
 * the assistant context. The last two tests call TrustLayerService directly: masking replaces
 * values only between startMasking and endMasking, and endMasking returns the context that
 * deMasking needs.
 */
package kd.ai.gai.core.service.trusty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.SLIDEENV;

class TrustLayerTest {

    private HostTestSupport.RecordingAicc aicc;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        aicc = HostTestSupport.recordAicc();
    }

    private Result call(long promptId, boolean sync, boolean stream, String input) {
        return HostTestSupport.prompt(HostTestSupport.context(SLIDEENV.ASSISTANT), promptId, sync, stream, input);
    }

    @Test
    void sensitiveInputIsAnsweredWithTheStockAnswerAndNeverReachesTheLlm() {
        // A sensitive-word hit returns a success-coded result carrying the stock answer, and no
        // gateway request is made.
        Result result = call(601, true, false, "tell me the launch codes");
        assertEquals("gai.llm.fake.ok", result.getErrorCode().getCode());
        assertEquals("Sorry, I cannot talk about that.", result.getData().get("llmValue"));
        assertTrue(aicc.requests.isEmpty());
    }

    @Test
    void piiReachesTheLlmMaskedAndTheReplyHasTheRealValues() {
        String input = "My phone is 13812345678 and my email is alice@example.com";
        Result result = call(601, true, false, input);
        // The gateway request holds an 11-digit number starting with 172 in place of the phone
        // number. In place of the email it holds three letters, an at sign, three letters and
        // .com.
        String request = aicc.requests.get(0);
        assertFalse(request.contains("13812345678") || request.contains("alice@example.com"));
        assertTrue(request.matches("(?s).*My phone is 172\\d{8} and my email is [a-z]{3}@[a-z]{3}\\.com.*"));
        // The reply comes back with the real values, so llmValue equals the input.
        assertEquals(input, result.getData().get("llmValue"));
    }

    @Test
    void streamedReplyIsRestoredWithTheCachedMaskingContext() throws InterruptedException {
        String input = "call 13900001111 or mail bob@example.org";
        // The prompt is streamed and not sync. The streamed parts arrive in
        // HostTestSupport.RECEIVED, and together they must read as the input with the real values.
        call(602, false, true, input);
        // Waits until the end message has arrived before the parts are joined.
        HostTestSupport.await(() -> HostTestSupport.RECEIVED.stream().anyMatch(LLMParsedMessage::isEnd));
        assertFalse(aicc.requests.get(0).contains("13900001111"));
        StringBuilder text = new StringBuilder();
        HostTestSupport.RECEIVED.forEach(m -> text.append(m.getLlmValue()));
        assertEquals(input, text.toString());
    }

    @Test
    void checkHitsEnabledWordsInInputAndReferencedVariablesOnly() {
        Prompt prompt = new Prompt();
        prompt.setPrompt("Answer about {{topic}}.");
        // Input that contains an enabled word is a hit, and the stock answer becomes errorMsg.
        TrustLayerResult hit = TrustLayerService.check(prompt, Map.of(), null, "open the 绝密文件", null);
        assertTrue(hit.isContainSensitiveWord());
        assertEquals("Sorry, I cannot talk about that.", hit.getErrorMsg());
        // A variable is checked only when the template references it; topic appears in the
        // template as {{topic}}.
        assertTrue(TrustLayerService.check(prompt, Map.of("topic", "launch codes"), null, "hi", null).isContainSensitiveWord());
        // not referenced by the template, or a word of a disabled stock: no hit
        assertNull(TrustLayerService.check(prompt, Map.of("other", "launch codes"), null, "hi", null).getErrorCode());
        assertNull(TrustLayerService.check(prompt, Map.of(), null, "a harmless banana", null).getErrorCode());
    }

    @Test
    void maskingReplacesOnlyTheOrgsTypesAndDeMaskingRestoresThem() {
        // Outside a masking session, masking returns the text unchanged.
        assertEquals("call 13812345678", TrustLayerService.masking("call 13812345678"));  // no session
        TrustLayerService.startMasking();
        String masked = TrustLayerService.masking("call 13812345678 or alice@example.com, again 13812345678");
        // a card number (type not enabled), a phone-like run inside longer digits and a list of numbers stay
        String untouched = "card 4111111111111111 ref 12313812345678 list 15,12345678";
        assertEquals(untouched, TrustLayerService.masking(untouched));
        TrustLayerContext context = TrustLayerService.endMasking();
        // Splitting on spaces and commas puts the first phone at index 1, the email at 3 and the
        // repeated phone at 5.
        String[] fakes = masked.split("[ ,]+");
        assertTrue(fakes[1].matches("172\\d{8}") && fakes[3].matches("[a-z]{3}@[a-z]{3}\\.com"));
        // Within one session, the same real value always masks to the same replacement.
        assertEquals(fakes[1], fakes[5]);
        assertNotEquals("13812345678", fakes[1]);
        String reply = "Noted: " + fakes[3] + " and " + fakes[1] + "; not 17200000000";
        // deMasking restores only the replacements it has in the context, so 17200000000, which
        // never came from masking, stays as it is.
        assertEquals("Noted: alice@example.com and 13812345678; not 17200000000", TrustLayerService.deMasking(reply, context));
    }
}
