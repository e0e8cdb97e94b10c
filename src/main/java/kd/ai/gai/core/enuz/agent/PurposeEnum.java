package kd.ai.gai.core.enuz.agent;

/**
 * 文件用途
 */
public enum PurposeEnum {

    // 助理会话中上传或生成的文件
    ASSISTANT("assistant", "助理"),
    ;

    private final String id;

    private final String name;

    PurposeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
