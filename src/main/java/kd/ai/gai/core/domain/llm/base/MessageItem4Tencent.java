/*
 * Same shape as the shared message item, a role and a content string. The fastjson JSONField names
 * map these fields to Role and Content when the object is serialized or parsed.
 */
package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 腾讯混元的一条对话消息，键名为 PascalCase：{"Role", "Content"}。
 */
public class MessageItem4Tencent {

    /**
     * Without this name, fastjson would use the lowercase field name role.
     */
    @JSONField(name = "Role")
    private LlmRole role;

    @MaskingField
    @JSONField(name = "Content")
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
