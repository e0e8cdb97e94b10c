package kd.ai.gai.core.enuz;

/**
 * <p>
 * 附件/资源内容类型
 * </p>
 *
 */
public enum AttType {
    //知识库/文件/代码库
    knowledge,
    /**
     * Declaration order fixes the ordinal values.
     */
    document,
    code;
}
