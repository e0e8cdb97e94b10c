/*
 * Serializable base class for engine messages, holding only the id of the chat session each one
 * belongs to.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;

/**
 * 消息
 */
public class Message implements Serializable {

    /**
     * 会话ID
     */
    private String chatSessionId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

}
