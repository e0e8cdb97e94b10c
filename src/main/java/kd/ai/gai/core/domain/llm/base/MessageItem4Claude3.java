/*
 * Models one message whose content is a list of text blocks rather than a single string. The outer
 * class holds the LlmRole and that list, and the nested Claude3Item holds a type that starts as
 * text, plus the text itself.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * Claude 3 Messages API 的一条消息：{"role", "content": [{"type": "text", "text"}]}。
 */
public class MessageItem4Claude3 {

    private LlmRole role;

    /**
     * The marker sits on the list, and each Claude3Item's text field is marked as well.
     */
    @MaskingField
    private List<Claude3Item> content;

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public List<Claude3Item> getContent() {
        return content;
    }

    public void setContent(List<Claude3Item> content) {
        this.content = content;
    }

    /**
     * 一段文本内容
     */
    public static class Claude3Item {

        /**
         * Initialised here, so both constructors leave it as text; only setType changes it.
         */
        private String type = "text";

        @MaskingField
        private String text;

        public Claude3Item() {
        }

        /**
         * Builds one text block in a single call; type keeps its default.
         */
        public Claude3Item(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
