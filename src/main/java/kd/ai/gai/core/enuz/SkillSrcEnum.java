package kd.ai.gai.core.enuz;

/**
 * 技能来源。id 存在消息的 skillsrc 字段。
 */
public enum SkillSrcEnum {
    // 用户选择
    USER("0"),
    // 自动识别
    AUTO("1");

    private final String id;

    SkillSrcEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
