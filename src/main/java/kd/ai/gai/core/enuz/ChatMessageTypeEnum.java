/*
 * Classifies chat messages by what produced them, each with a Long id and a description; ids run
 * from 0 to 3 in declaration order.
 */
package kd.ai.gai.core.enuz;

public enum ChatMessageTypeEnum {
    // 消息类型
    USER(0L, "用户创建"),
    ASSISTANT(1L, "助手创建的结果消息"),
    RUNSTEP(2L, "助手创建的中间步骤（RunStep）消息"),
    PROCESS(3L, "GPT任务过程中产生的其他消息（非大模型消息，如：文本、超链接、iframe、图片）");

    private final Long id;
    private final String name;

    ChatMessageTypeEnum(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
