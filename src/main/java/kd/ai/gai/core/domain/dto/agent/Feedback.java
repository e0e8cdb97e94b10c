/*
 * Carries a user's feedback on one or more chat messages: the message ids, the feedback record id,
 * a numeric type and free text.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * User feedback on chat messages. messageId may hold several ids separated by commas.
 */
public class Feedback {
    /**
     * Split on commas to get each message id; a single id has no comma.
     */
    private String messageId;
    private String feedbackId;
    /**
     * Primitive int, so an unset type reads as 0.
     */
    private int type;
    private String content;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(String feedbackId) {
        this.feedbackId = feedbackId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
