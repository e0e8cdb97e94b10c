/*
 * Holds one message as an LlmRole enum role plus a content string. Only content carries the
 * MaskingField marker.
 */
package kd.ai.gai.core.domain.llm.base;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 一条对话消息 {"role", "content"}，用于 Azure、文心、讯飞等模型。
 */
public class MessageItem4AzureBaiduTencentXf {

    private LlmRole role;

    @MaskingField
    private String content;

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
