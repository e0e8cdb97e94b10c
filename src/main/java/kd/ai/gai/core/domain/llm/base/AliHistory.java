/*
 * One history round held as two strings, user and bot, both tagged with MaskingField; either is
 * null if never set.
 */
package kd.ai.gai.core.domain.llm.base;

import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 通义千问的一轮历史对话 {"user", "bot"}
 */
public class AliHistory {

    @MaskingField
    private String user;

    @MaskingField
    private String bot;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBot() {
        return bot;
    }

    public void setBot(String bot) {
        this.bot = bot;
    }
}
