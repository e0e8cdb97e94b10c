/*
 * Checks the chat service's paged reads and its feedback saving, and expects the host started by
 * HostTestSupport.boot to hold sessions cs-19301 to cs-19303 and the messages of cs-19301. Pages
 * are fetched with a PageQuery built by query: first with no lastId, then with the id where the
 * previous page stopped, while hasMore tells whether another page follows. The feedback test
 * writes through saveChatMsgFeedback, reads the stored row straight from the gai_chat_msg_feedback
 * entity, and then finds the same feedback again on the message page.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ChatServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    @Test
    void sessionPagesGoBackFromTheLastSessionSeenAndHoldOnlyTheUsersSessions() {
        // With no lastId, the first page of size 2 for the search key Expenses holds cs-19301 and
        // cs-19302. hasMore is true because cs-19303 still matches.
        PageResult<ChatSessionDTO> first = ChatService.getChatSessionPage(query(2, null, "Expenses"));
        assertEquals(Arrays.asList("cs-19301", "cs-19302"), first.getList().stream().map(ChatSessionDTO::getId).collect(Collectors.toList()));
        assertTrue(first.getHasMore());
        // Passing 19302, the numeric part of the last session seen, as lastId continues after it.
        // Only cs-19303 is left, so the page has one entry and hasMore is false.
        PageResult<ChatSessionDTO> second = ChatService.getChatSessionPage(query(2, 19302L, "Expenses"));
        assertEquals(Arrays.asList("cs-19303"), second.getList().stream().map(ChatSessionDTO::getId).collect(Collectors.toList()));
        assertFalse(second.getHasMore());
    }

    @Test
    void messagePagesGoBackByIdAndListEachPageInTimeOrderWithItsRunSteps() {
        // The newest page of size 2 lists ids 19314 and 19315 in ascending order, even though
        // paging walks backward by id.
        PageResult<ChatMessageDTO> first = ChatService.getChatMessagePage("cs-19301", query(2, null, null));
        assertEquals(Arrays.asList("19314", "19315"), messageIds(first.getList()));
        assertTrue(first.getHasMore());
        // Continuing from lastId 19314 gives the older pair 19311 and 19312. Id 19313 is not an
        // entry of either page; it appears only as the run step of message 19312.
        PageResult<ChatMessageDTO> second = ChatService.getChatMessagePage("cs-19301", query(2, 19314L, null));
        assertEquals(Arrays.asList("19311", "19312"), messageIds(second.getList()));
        assertFalse(second.getHasMore());
        assertEquals("19313", second.getList().get(1).getRunStepMessageList().get(0).getMessageId());
        // Each message on a page also carries its skill, annotations and trace, which are checked
        // here on the two older messages.
        assertEquals("AGENT", second.getList().get(0).getSkill().getType().name());
        assertEquals("gaiurl", second.getList().get(1).getAnnotations().get(0).getGaitag());
        assertEquals(1, second.getList().get(1).getTrace().size());
    }

    @Test
    void feedbackOnSeveralMessagesKeepsOneRecordEachUpdatesItAndIsReadBackOnTheHistoryPage() {
        Feedback feedback = new Feedback();
        // A messageId that joins two ids with a comma is saved as one record per id, in the given
        // order, each with its own feedbackId.
        feedback.setMessageId("19311,19312");
        feedback.setType(1);
        feedback.setContent("Good");
        List<Feedback> saved = ChatService.saveChatMsgFeedback(feedback);
        assertEquals(Arrays.asList("19311", "19312"), saved.stream().map(Feedback::getMessageId).collect(Collectors.toList()));
        assertNotEquals(saved.get(0).getFeedbackId(), saved.get(1).getFeedbackId());
        // Saving the same messages again with new content updates the existing records instead of
        // adding new ones. The equal feedbackId and the single row for message 19311 show this.
        feedback.setContent("Better");
        List<Feedback> again = ChatService.saveChatMsgFeedback(feedback);
        assertEquals(saved.get(0).getFeedbackId(), again.get(0).getFeedbackId());
        DynamicObject[] rows = BusinessDataServiceHelper.load("gai_chat_msg_feedback", "id,content",
                new QFilter("chatmessageid", "=", 19311L).toArray());
        assertEquals(1, rows.length);
        assertEquals("Better", rows[0].getString("content"));
        // On the page from lastId 19314, index 1 is message 19312, and its feedback now reads
        // Better with type 1.
        Feedback shown = ChatService.getChatMessagePage("cs-19301", query(2, 19314L, null)).getList().get(1).getFeedback();
        assertEquals("Better", shown.getContent());
        assertEquals(1, shown.getType());
    }

    /**
     * Builds the paging query. lastId and searchKey may be null, as the first-page and
     * message-page calls pass them.
     */
    static PageQuery query(int pageSize, Long lastId, String searchKey) {
        PageQuery query = new PageQuery();
        query.setPageSize(pageSize);
        query.setLastId(lastId);
        query.setSearchKey(searchKey);
        return query;
    }

    private static List<String> messageIds(List<ChatMessageDTO> list) {
        return list.stream().map(ChatMessageDTO::getMessageId).collect(Collectors.toList());
    }
}
