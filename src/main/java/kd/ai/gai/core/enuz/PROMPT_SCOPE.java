/*
 * getValue returns the field name to read, which differs from the constant name; for example, BIZ
 * gives business_assistant.
 */
package kd.ai.gai.core.enuz;

/**
 * 提示词的适用范围，取值为 gai_prompt 上对应的字段名。
 */
public enum PROMPT_SCOPE {
    // 通用
    ALL("currency"),
    // 业务助手
    BIZ("business_assistant"),
    // 开发助手
    DEV("dev_assistant");

    private final String value;

    PROMPT_SCOPE(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
