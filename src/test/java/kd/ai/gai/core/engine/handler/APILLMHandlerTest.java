/*
 * Tests the API path of the LLM handler in two halves. In the first, runHandler gets an
 * APILLMMessage in an API context and refuses it, first over the privacy agreement and then over
 * the licence. In the second, each streamed APICallbackMessage goes through
 * HandlerFactory.callback and is stored in GaiCache under its task id and a per-task counter,
 * where an outside poller reads it. BeforeEach boots the host and makes a new user, so the first
 * call in a test meets unsigned privacy.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;

class APILLMHandlerTest {

    @BeforeEach
    void newTenantAndUser() {
        HostTestSupport.boot();
        HostTestSupport.newUser();
    }

    @Test
    void openApiCallIsRefusedByPrivacyThenByLicence() {
        APILLMMessage message = new APILLMMessage();
        message.setPromptId(601);
        message.setUserInput("What is the capital of France?");
        // The refusal is still marked as a callback and carries no task id.
        Result result = HandlerFactory.runHandler(Context.create4API(), message);
        assertEquals("ai.gai.50003", result.getErrorCode().getCode());
        assertTrue(result.isCallback());
        assertNull(result.getTaskId());

        // Once privacy is signed, the same message is refused by the next check, with a different
        // code.
        HostTestSupport.signPrivacy();
        result = HandlerFactory.runHandler(Context.create4API(), message);
        assertEquals("ai.gai.20007", result.getErrorCode().getCode());
        assertNull(result.getTaskId());
    }

    // Behind the licence check: the pieces LLMHandler.callback hands on, as the outside poller reads them.
    @Test
    void eachPieceIsKeptUnderItsTaskAndCounterForPolling() {
        String session = Context.create4API().getChatSessionId();
        // nanoTime keeps task ids, and so cache keys, apart between runs.
        String task = "api-" + System.nanoTime();
        String other = task + "-other";
        // Pieces of two tasks are interleaved: task gets "Par" then the end piece "is.", and other
        // gets a single end piece between them.
        callback(session, task, "0", false, "Par", null);
        callback(session, other, "0", true, "Rome", null);
        KnowledgeCitationData citation = new KnowledgeCitationData(13001, 13002, "Atlas", "https://example.test/atlas", "web", 1);
        callback(session, task, "0", true, "is.", citation);

        // Each task's counter counts only its own pieces, so the interleaving does not shift the
        // numbers.
        assertEquals(2, GaiCache.getCounterVal(task));
        assertEquals(1, GaiCache.getCounterVal(other));
        JSONObject first = poll(task, 1);
        assertEquals(1, first.getLongValue("seqNo"));
        assertEquals("Par", first.getString("llmValue"));
        assertEquals(false, first.getBoolean("end"));
        // With no citation, referenceInfos is the string "[]", not null.
        assertEquals("[]", first.getString("referenceInfos"));
        JSONObject last = poll(task, 2);
        assertEquals(2, last.getLongValue("seqNo"));
        assertEquals(true, last.getBoolean("end"));
        assertEquals(true, last.getBoolean("stream"));
        assertEquals("https://example.test/atlas", JSON.parseArray(last.getString("referenceInfos")).getJSONObject(0).getString("url"));
        assertEquals("Rome", poll(other, 1).getString("llmValue"));
        // Nothing is stored past the last piece: task has only seqNo 1 and 2.
        assertNull(GaiCache.getGaiCache().get(GaiCache.buildOpenApiKey(task, 3)));
    }

    private static void callback(String session, String task, String errCode, boolean end, String value,
                                 KnowledgeCitationData citation) {
        APICallbackMessage message = new APICallbackMessage();
        message.setChatSessionId(session);
        message.setTaskId(task);
        message.setErrCode(errCode);
        message.setStream(true);
        message.setEnd(end);
        message.setLlmValue(value);
        message.setCitationInfos(citation == null ? null : Collections.singletonList(citation));
        HandlerFactory.callback(message);
    }

    /**
     * Builds the key by hand as gai_openAPI_<task>_<seqNo>, the form the poller reads, and parses
     * the stored JSON string.
     */
    private static JSONObject poll(String task, long seqNo) {
        return JSON.parseObject((String) GaiCache.getGaiCache().get("gai_openAPI_" + task + "_" + seqNo));
    }
}
