/*
 * Holds string constants naming fields shared across many kinds of records, such as id, number,
 * bill status and audit date. Each value is a compile-time constant, so javac copies it into every
 * class that reads it. A changed value therefore reaches only code that is compiled again.
 */
package kd.ai.gai.core.constant;

/**
 * description:
 * 通用字段名
 */
public class Constant_CommonFieldName {

    /**
     * id
     */
    public static final String ID = "id";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 长编码
     */
    public static final String LONGNUMBER = "longnumber";
    /**
     * 单据编号
     */
    public static final String BILLNO = "billno";
    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /**
     * 启用
     */
    public static final String ENABLE = "enable";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 审核人
     */
    public static final String AUDITOR = "auditor";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 修改人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 审核日期
     */
    public static final String AUDITDATE = "auditdate";

    /**
     * The private constructor stops instances from being made, since the class carries only static
     * values.
     */
    private Constant_CommonFieldName() {
    }
}
