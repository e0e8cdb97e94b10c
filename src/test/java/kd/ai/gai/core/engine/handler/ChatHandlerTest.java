/*
 * Drives ChatHandler through HandlerFactory in a chat side panel. open creates a new chat session
 * and page through ChatJobs, and chat runs a ChatMessage with that session's cached Context. The
 * tests read back the actions pushed to the page and the messages saved for the session. They
 * cover streamed replies, replies naming a skill id that start its flow, whole callback replies,
 * and refusals. BeforeEach opens the assistant panel, and a test may call open again to get a new
 * session or another environment.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.ChatJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.agent.ChatService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

class ChatHandlerTest {

    /**
     * cs and page are replaced by every open, so the helpers always read the latest session.
     */
    private String cs;
    private String page;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        open("ASSISTANT");
    }

    /** The side panel opened as the start opens it: a new chat session on its own page. */
    private void open(String slideEnv) {
        ChatJobs.open(slideEnv, "travel_trip");
        cs = ChatJobs.chatSessionId;
        page = ChatJobs.panel.getPageId();
    }

    private Result chat(String input) {
        ChatMessage message = new ChatMessage();
        message.setChatSessionId(cs);
        message.setUserInput(input);
        // The context comes from FlowCacheData by session id, so open must run first.
        return HandlerFactory.runHandler(FlowCacheData.getContext(cs), message);
    }

    private List<JSONObject> pushed() {
        return HostTestSupport.pushedActions(page);
    }

    private List<String> types() {
        return HostTestSupport.pushedTypes(page);
    }

    /**
     * Joins the message of every chat push in order, giving the whole text as the page showed it.
     */
    private String shownText() {
        return pushed().stream().filter(a -> "chat".equals(a.getString("type")))
                .map(a -> a.getJSONObject("data").getString("message")).collect(Collectors.joining());
    }

    /**
     * Queries by the numeric session id, ordered by id, as "type content" strings; the assertions
     * use 0 for the user's message and 1 for the reply.
     */
    private List<String> saved() {
        long sessionId = Long.parseLong(ChatService.getChatSession(cs).getSessionId());
        return QueryServiceHelper.query("gai_chat_message", "id,type,content_tag", new QFilter[]{new QFilter("sessionid", "=", sessionId)}, "id")
                .stream().map(m -> m.getInt("type") + " " + m.getString("content_tag")).collect(Collectors.toList());
    }

    /**
     * Builds a finished, error-free callback with errCode "0" and end true, carrying both the
     * reply and the user input.
     */
    private ChatCallbackMessage whole(String reply, String userInput) {
        ChatCallbackMessage m = new ChatCallbackMessage();
        m.setChatSessionId(cs);
        m.setErrCode("0");
        m.setEnd(true);
        m.setLlmValue(reply);
        m.setUserInput(userInput);
        return m;
    }

    @Test
    void chatStreamsTheReplyEndsOnceAndSavesBothMessages() throws InterruptedException {
        Result result = chat("What can you do for me today?");
        assertEquals("0", result.getErrorCode().getCode());
        // waitingDone is the last push, so waiting for it ensures the list is complete.
        HostTestSupport.await(() -> types().contains("waitingDone"));
        List<String> types = types();
        assertEquals("waiting", types.get(0));
        // More than one chat push shows that the reply arrived in pieces.
        assertTrue(types.stream().filter("chat"::equals).count() > 1, types.toString());
        assertEquals(List.of("streamDone", "waitingDone"), types.subList(types.size() - 2, types.size()));
        assertEquals("What can you do for me today?", shownText());
        // The push before last, streamDone, carries the saved message id.
        assertFalse(pushed().get(types.size() - 2).getJSONObject("data").getString("messageId").isEmpty());
        assertEquals(List.of("0 What can you do for me today?", "1 What can you do for me today?"), saved());
    }

    @Test
    void aStreamedReplyNamingASkillStartsItAndAHeldBackTailIsStillShown() throws InterruptedException {
        chat("Please use 16201 for {\"city\": \"Rome\"}");
        // The JSON after the skill id becomes the flow's input, so city reaches flow 16201.
        assertEquals("Rome", HostTestSupport.flowResult(cs, 16201).getData().get("city"));
        assertTrue(pushed().stream().anyMatch(a -> "identifySkill".equals(a.getString("type")) && "16201".equals(a.getString("data"))));
        assertEquals(2, types().stream().filter("streamDone"::equals).count(), "one for the chat, one for the flow's prompt node");
        // The end flag LLM_CT_END is cached as "Y" under this session.
        assertEquals("Y", FlowCacheData.getCache(cs, ChatHandler.LLM_CT_END));
        // The other key shares cs's first four characters and is padded with 28 zeros to 32
        // characters, which shows the flag is kept per full session id.
        assertNull(FlowCacheData.getCache(cs.substring(0, 4) + "0".repeat(28), ChatHandler.LLM_CT_END), "another session with the same first characters");

        // "162" may grow into 16201: held back while streaming, shown at the end
        open("ASSISTANT");
        chat("Is it skill 162");
        HostTestSupport.await(() -> types().contains("waitingDone"));
        // The held-back "162" is part of the shown text once the stream ends.
        assertEquals("Is it skill 162", shownText());
        assertEquals(List.of("0 Is it skill 162", "1 Is it skill 162"), saved());
    }

    @Test
    void aWholeReplyIsShownAndSavedOrStartsTheSkillItNames() throws InterruptedException {
        chat("Hi");
        HostTestSupport.await(() -> types().contains("waitingDone"));
        // Clearing the pushes leaves types() with only what the callbacks push.
        PushServiceHelper.clear();
        HandlerFactory.callback(whole("Hello there", "Hi"));
        // A whole reply gives a single chat push followed by waitingDone, and no streamDone.
        assertEquals(List.of("chat", "waitingDone"), types());
        assertEquals("Hello there", shownText());
        assertEquals("1 Hello there", saved().get(saved().size() - 1));

        // The whole reply is exactly a skill id, so the user input becomes that flow's input.
        HandlerFactory.callback(whole("16201", "{\"city\": \"Rome\"}"));
        HostTestSupport.flowResult(cs, 16201);
        // Traced: chat and waitingDone come from the first callback, then waitingDone,
        // identifySkill and the flow's waiting come from the second.
        assertEquals(List.of("chat", "waitingDone", "waitingDone", "identifySkill", "waiting"), types().subList(0, 5));
        assertFalse(saved().contains("1 16201"), "the reply naming the skill is not saved");
    }

    @Test
    void emptyInputMissingAssistantRefusedLicenceAndModelErrorsArePushed() {
        // Empty input is refused with only an error push.
        assertEquals("gai.engine.000012", chat("").getErrorCode().getCode());
        assertEquals(List.of("error"), types());

        // Same session and skill list, but no assistant.
        Context noAssistant = Context.create(SLIDEENV.ASSISTANT, (Assistant) null, "root", page, "biz",
                FlowCacheData.getContext(cs).getSkillList(), cs);
        ChatMessage message = new ChatMessage();
        message.setUserInput("Hello");
        assertEquals("gai.engine.000015", HandlerFactory.runHandler(noAssistant, message).getErrorCode().getCode());
        // Index 1, because index 0 is the push for the empty input.
        assertEquals("gai.engine.000015", pushed().get(1).getJSONObject("data").getString("code"));

        // the main environment checks the licence: the refusal is pushed, no waiting
        open("MAIN");
        Result refused = chat("Hello");
        // Only a non-zero code is required here; the next lines check that the same code is
        // pushed.
        assertFalse("0".equals(refused.getErrorCode().getCode()));
        assertEquals(List.of("error"), types());
        assertEquals(refused.getErrorCode().getCode(), pushed().get(0).getJSONObject("data").getString("code"));

        // A failed model callback with no reply, errCode 500 and an errMsg.
        ChatCallbackMessage failed = whole(null, "Hello");
        failed.setErrCode("500");
        failed.setErrMsg("model down");
        HandlerFactory.callback(failed);
        // Index 1 follows the licence refusal; the push's desc carries the errMsg.
        assertEquals("model down", pushed().get(1).getJSONObject("data").getString("desc"));
    }
}
