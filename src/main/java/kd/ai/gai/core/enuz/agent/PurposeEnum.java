/*
 * File purpose codes; getId returns the stored string, for example ASSISTANT gives assistant.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 文件用途
 */
public enum PurposeEnum {

    // 助理会话中上传或生成的文件
    ASSISTANT("assistant"),
    ;

    private final String id;

    PurposeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
