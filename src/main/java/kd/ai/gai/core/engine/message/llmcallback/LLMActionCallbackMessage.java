/*
 * Carries an LLM callback action message, adding a page id, a global session id and a flag that
 * asks for its message card to be merged into the previous card to what LLMParsedMessage already
 * holds; all three are plain get/set properties.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 大模型回调动作消息
 */
public class LLMActionCallbackMessage extends LLMParsedMessage {

    private String pageId;
    private String globalSessionId;
    // 是否需要将消息卡片合并到上一条
    private boolean mergeLastMessageCard;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

}
