/*
 * Holds one round as two plain strings, user and assistant; unlike AliHistory, neither field
 * carries a masking marker.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * 一轮历史对话：用户的提问和助手的回答，缺一方时为空。
 */
public class UserHistoryMessage {

    private String user;

    private String assistant;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }
}
