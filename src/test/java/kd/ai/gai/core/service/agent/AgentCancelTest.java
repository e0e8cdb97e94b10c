/*
 * Starts an agent chat on running servers and waits until the answer is being pushed. It then
 * cancels the chat and checks what is left: the run's status, the user message's status, the
 * session's watch entry, and the partial answer saved for the run.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.handler.AgentChatHandlerTest;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AgentCancelTest {

    @Test
    void cancellingWhileTheAnswerIsPushedStopsThePushesAndEndsTheWatch() throws InterruptedException {
        HostTestSupport.boot();
        GaiHost.startServers();
        // A nanoTime suffix keeps the session id apart from those of earlier runs.
        String chatSessionId = "cancel-" + System.nanoTime();
        String input = "Which towns should I see? What should I eat there? How do I get around? Which day is market day?";
        Message user = AgentChatHandlerTest.start(SLIDEENV.AGENT, chatSessionId, input, new Result[1]);
        String runId = String.valueOf(user.getRunId());
        // Cancelling only after a chat push makes sure the answer is mid-stream.
        AgentChatHandlerTest.awaitLong(() -> AgentChatHandlerTest.pushed(runId, "chat"));

        ChatService.agentCancel(chatSessionId, user.getRunId());
        // Waits for the run to leave in_progress before the checks read it.
        AgentChatHandlerTest.awaitLong(() -> !"in_progress".equals(RunService.getRunById(user.getRunId()).getRunStatus()));
        assertFalse(AgentConstants.agentMsgWatchWebSocketServiceMap.containsKey(chatSessionId));
        assertEquals("cancelled", MessageService.getMessageById(user.getMessageId()).getMsgStatus());
        // the run's cancelled save is refused once the user cancelled; closing the watch expires it
        assertEquals("expired", RunService.getRunById(user.getRunId()).getRunStatus());
        // The answer is the run's message of type 1.
        DynamicObject answer = BusinessDataServiceHelper.loadSingle("gai_chat_message",
                new QFilter("runid", "=", user.getRunId()).and("type", "=", 1L).toArray());
        // Its content is a strict prefix of the input, so the stream stopped part way.
        assertTrue(input.startsWith(answer.getString("content_tag")));
        assertTrue(answer.getString("content_tag").length() < input.length());
        // No streamDone push follows the cancel.
        assertFalse(AgentChatHandlerTest.pushed(runId, "streamDone"));
    }
}
