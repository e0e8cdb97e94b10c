package kd.ai.gai.core.constant;

/**
 * description:
 * 数据实体名称
 */
public class Constant_EntityName {

    // =========================== 敏感词 ============================
    /**
     * 敏感词库
     */
    public static final String GAI_SENSITIVEWORDS = "gai_sensitivewords";
    // =========================== 敏感词 end ============================


    // =========================== 示教 ============================
    /**
     * 示教流程，处理流程
     */
    public static final String GAI_PROCESS = "gai_process";
    /**
     * 示教流程分组
     */
    public static final String GAI_PROCESS_GROUP = "gai_process_group";
    /**
     * 业务场景配置
     */
    public static final String GAI_PIISETTING = "gai_piisetting";
    /**
     * 系统操作-配置
     */
    public static final String GAI_PROCESS_SYSOPERATION = "gai_process_sysoperation";
    /**
     * 系统消息配置
     */
    public static final String GAI_PROCESS_MESSAGE = "gai_process_message";
    /**
     * 流程提示词
     */
    public static final String GAI_PROCESS_PROMPT = "gai_process_prompt";
    /**
     * 流程操作
     */
    public static final String GAI_PROCESS_OPERATION = "gai_process_operation";
    /**
     * 系统操作-第三方调用（操作外接系统）
     */
    public static final String GAI_PROCESS_TRANSFER = "gai_process_transfer";
    // =========================== 示教 end ============================


    // =========================== 协议 ============================
    /**
     * 用户协议
     */
    public static final String GAI_TENANT_AGREEMENT = "gai_tenant_agreement";
    /**
     * 用户用户协议确认记录
     */
    public static final String GAI_USER_AGREEMENT = "gai_user_agreement";
    /**
     * 关于星瀚协议
     */
    public static final String GAI_ABOUT_COSMIC = "gai_about_cosmic";
    /**
     * 隐私政策协议
     */
    public static final String GAI_PRIVACY_AGREEMENT = "gai_privacy_agreement";
    // =========================== 协议 end============================

    private Constant_EntityName() {
    }
}
