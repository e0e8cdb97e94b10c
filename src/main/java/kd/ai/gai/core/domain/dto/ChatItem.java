/*
 * Holds one chat turn whose type and text are fixed at construction, since no setters exist.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 一条对话记录。type 0 为用户，1 为助手。
 */
public class ChatItem {

    private int type;

    private String content;

    public ChatItem(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
