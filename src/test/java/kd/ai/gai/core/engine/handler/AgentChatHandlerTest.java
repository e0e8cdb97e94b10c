/*
 * Runs agent chats end to end on the booted host with its servers started. start inserts the
 * user's message and calls ChatService.startAgentChat. The first test then waits for the session's
 * entry to leave AgentConstants.agentMsgWatchWebSocketServiceMap, and checks the saved run, its
 * step, the answer message and the pushes for the run id. The second test starts from the main
 * environment, where the licence refuses before any watch entry exists.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class AgentChatHandlerTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        GaiHost.startServers();
    }

    /** The agent page's part: its context, the user's message, the start. */
    public static Message start(SLIDEENV env, String chatSessionId, String input, Result[] result) {
        // The context's 18201L matches the skill id set just below.
        Context context = Context.create(env, chatSessionId, "root", 18201L, "agent-page", "biz", null);
        Skill skill = new Skill();
        skill.setId("18201");
        skill.setType(Skill.Type.AGENT);
        // The extra JSON asks for the message to be pushed. The returned Message carries the run
        // id that the tests read later.
        Message user = MessageService.insertMessage(chatSessionId, input, new JSONObject().fluentPut("needPushMsg", true).toJSONString(),
                skill, ChatMessageTypeEnum.USER, EnableEnum.YES);
        // The Result goes out through the array, because the method's own return value is the user
        // message.
        result[0] = ChatService.startAgentChat(context, user, null);
        return user;
    }

    /** Up to 40 s: a run waits on the server's requests and the page pushes. */
    public static void awaitLong(BooleanSupplier condition) throws InterruptedException {
        // The 40 s of the doc comment is eight rounds of HostTestSupport.await. The loop stops as
        // soon as the condition holds, and never fails by itself, so callers assert afterwards.
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            HostTestSupport.await(condition);
        }
    }

    /**
     * Matches on serialized substrings, so the key and value must appear exactly as
     * "taskId":"<id>" and "type":"<type>" with no spaces.
     */
    public static boolean pushed(String runId, String type) {
        return PushServiceHelper.getPushed().stream().map(m -> String.valueOf(m.getContent()))
                .anyMatch(c -> c.contains("\"taskId\":\"" + runId + "\"") && c.contains("\"type\":\"" + type + "\""));
    }

    @Test
    void anAgentChatRunsOnTheServerEachRequestAnsweredUntilTheRunEnds() throws InterruptedException {
        String chatSessionId = "agent-" + System.nanoTime();
        Result[] result = new Result[1];
        Message user = start(SLIDEENV.AGENT, chatSessionId, "Where should I go in spring?", result);
        assertEquals("0", result[0].getErrorCode().getCode());
        // The task id in the result is the run id of the user message.
        String runId = String.valueOf(user.getRunId());
        assertEquals(runId, result[0].getTaskId());
        assertTrue(pushed(runId, "waiting"));

        // Removal of the session's watch entry is the sign that the run has ended.
        awaitLong(() -> !AgentConstants.agentMsgWatchWebSocketServiceMap.containsKey(chatSessionId));
        assertFalse(AgentConstants.agentMsgWatchWebSocketServiceMap.containsKey(chatSessionId));
        DynamicObject run = BusinessDataServiceHelper.loadSingle(user.getRunId(), "gai_run");
        assertEquals("completed", run.getString("runstatus"));
        // toolids and promptids are stored as comma-separated strings. fileids holds a single id
        // here, since it is parsed as one long.
        assertEquals("18101,18102", run.getString("toolids"));
        assertEquals("601", run.getString("promptids"));
        assertEquals(1, run.getDynamicObjectCollection("gai_run_step_entry").size());
        assertNotNull(BusinessDataServiceHelper.loadSingle(Long.parseLong(run.getString("fileids")), "gai_file"));
        // The answer is the chat message of type 1 for this run.
        DynamicObject answer = BusinessDataServiceHelper.loadSingle("gai_chat_message",
                new QFilter("runid", "=", user.getRunId()).and("type", "=", 1L).toArray());
        assertEquals("Where should I go in spring?", answer.getString("content_tag"));
        assertEquals("completed", MessageService.getMessageById(user.getMessageId()).getMsgStatus());
        assertTrue(pushed(runId, "runStepChat"));
        assertTrue(pushed(runId, "chat"));
        assertTrue(pushed(runId, "streamDone"));
    }

    @Test
    void outsideTheAgentPageTheLicenceIsCheckedAndRefusesBeforeAnyRun() {
        String chatSessionId = "agent-main-" + System.nanoTime();
        Result[] result = new Result[1];
        Message user = start(SLIDEENV.MAIN, chatSessionId, "hello", result);
        assertNotEquals("0", result[0].getErrorCode().getCode());
        assertFalse(AgentConstants.agentMsgWatchWebSocketServiceMap.containsKey(chatSessionId));
        // The run record exists and stays in_progress even though the start was refused.
        assertEquals("in_progress", RunService.getRunById(user.getRunId()).getRunStatus());
        // The error push is found by its type alone, since no task id is checked.
        assertTrue(PushServiceHelper.getPushed().stream().anyMatch(m -> String.valueOf(m.getContent()).contains("\"type\":\"error\"")));
    }
}
