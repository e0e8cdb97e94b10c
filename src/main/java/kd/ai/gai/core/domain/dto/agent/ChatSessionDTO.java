/*
 * Carries one chat session for listing: two ids, the assistant, title, owner, and last-message,
 * create and modify times, every one of them as text.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A chat session (gai_chat_session). id is the chatSessionId, sessionId the record id as text.
 */
public class ChatSessionDTO {
    /**
     * Not the record id; that is sessionId, so lookups by row must use sessionId.
     */
    private String id;
    private String sessionId;
    private String assistantId;
    private String title;
    /**
     * Text, so a numeric user id must be converted by the caller.
     */
    private String userId;
    /**
     * All three timestamps are text, formatted by whoever fills them.
     */
    private String lastMessageTime;
    private String createTime;
    private String modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
