/*
 * Collects form ids used by agent features, each paired with a display name. The enum offers no
 * lookup by id, so callers read getId directly.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体FormId设定
 */
public enum GaiFormIdEnum {

    //服务
    AICC_AGENT_SERVICE("aicc_agent_service", "Agent服务"),
    //智能体基础
    GAI_AGENT("gai_agent", "Agent智能体"),
    //智能体-创建智能体
    GAI_AGENT_BASE("gai_agent_base", "新建智能体"),
    //执行
    GAI_RUN("gai_run", "执行"),
    //运行步骤
    GAI_CHAT_ITEM("gai_chat_item", "历史记录详情"),

    GAI_CHAT_SESSION("gai_chat_session", "会话"),

    GAI_CHAT_MESSAGE("gai_chat_message", "消息"),

    GAI_CHAT_MSG_FEEDBACK("gai_chat_msg_feedback", "消息反馈"),
    //工具
    GAI_TOOL("gai_tool", "工具"),
    //文件
    GAI_FILE("gai_file", "文件"),
    //提示词
    GAI_PROMPT("gai_prompt", "GPT提示"),
    //意图
    GAI_PROCESS("gai_process", "GPT任务"),
    //知识库
    GAI_REPO_INFO("gai_repo_info", "知识库详情"),
    //cosmic助手
    GAI_GPT_ASSISTANT_CONFIG("gai_gpt_assistant_config", "cosmic助手"),
    //技能
    GAI_SKILL("gai_skill", "技能"),
    //图标选择
    GAI_PICTURE_DLG("gai_picture_dlg", "图标选择"),

    BOS_DEVPORTAL_BIZAPP("bos_devportal_bizapp", "业务应用"),

    /**
     * Ending the list with a comma and then a lone semicolon lets new constants be appended
     * without editing the previous line.
     */
    ;

    private final String id;

    private final String name;

    GaiFormIdEnum(String id, String name) {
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
