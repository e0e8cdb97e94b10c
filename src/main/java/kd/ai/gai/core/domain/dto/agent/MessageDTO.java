/*
 * Carries one chat history item for the agent server: message id, type, content text, creation
 * time as text, and annotations.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

/**
 * One chat history item as listed to the agent server.
 */
public class MessageDTO {
    private Long messageId;
    private Long type;
    /**
     * Raw content string, as in Message.
     */
    private String contentTag;
    /**
     * Text here, while Message holds a Date, so callers format the time before setting it.
     */
    private String createTime;
    /**
     * The setter stores the given list by reference; null when there are none.
     */
    private List<BaseAnnotation> annotations;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getContentTag() {
        return contentTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public List<BaseAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BaseAnnotation> annotations) {
        this.annotations = annotations;
    }
}
