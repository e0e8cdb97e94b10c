/*
 * Enumerates the kinds of node a process can hold. Each kind carries a short code, a multilingual
 * display name held in a MultiLangEnumBridge, and the id of the designer form used to edit it.
 * Lookup by code scans values() linearly and throws on no match. Start, End and CusOption all
 * point at gai_process_operation, so a designer form id does not identify a node kind on its own.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 流程的节点种类枚举
 * 属于Core模块
 */
public enum ProcessNodeType
{
    /**
     * 开始
     */
    Start(0, new MultiLangEnumBridge("输入", "ProcessNodeType_0", "ai-gai-core"), "gai_process_operation"),
    /**
     * 结束
     */
    End(1, new MultiLangEnumBridge("输出", "ProcessNodeType_1", "ai-gai-core"), "gai_process_operation"),
    /**
     * 大模型节点
     */
    Llm(2, new MultiLangEnumBridge("提示词", "ProcessNodeType_2", "ai-gai-core"), "gai_process_prompt"),
    /**
     * 预置操作
     */
    PresetOption(3, new MultiLangEnumBridge("预置操作", "ProcessNodeType_3", "ai-gai-core"), "gai_process_sysoperation"),
    /**
     * 自定义操作
     */
    CusOption(4, new MultiLangEnumBridge("自定义操作", "ProcessNodeType_4", "ai-gai-core"), "gai_process_operation"),
    /**
     * 消息
     */
    Message(5, new MultiLangEnumBridge("消息", "ProcessNodeType_5", "ai-gai-core"), "gai_process_message"),
    /**
     * 条件分支
     */
    Condition(6, new MultiLangEnumBridge("条件", "ProcessNodeType_6", "ai-gai-core"), "gai_process_transfer");

    private MultiLangEnumBridge name;
    /**
     * 对应设计器表单的id
     */
    private String nodeDesignerFormId;
    private short nCode;
    /**
     * The int code is narrowed to short, and every declared code from 0 to 6 fits.
     */
    private ProcessNodeType(int nValue, MultiLangEnumBridge enumName, String nodeDesignerFormId)
    {
        nCode = (short)nValue;
        name = enumName;
        this.nodeDesignerFormId = nodeDesignerFormId;
    }

    public String getNodeDesignerFormId()
    {
        return nodeDesignerFormId;
    }

    /**
     * The text is produced on each call through the bridge's loadKDString and is not cached in
     * this enum.
     */
    public String getName()
    {
        return name.loadKDString();
    }
    /**
     * 取得枚举值
     */
    public short getValue()
    {
        return nCode;
    }

    /**
     * 将数值转换为枚举类型
     */
    public static ProcessNodeType valueOf(short nValue)
    {
        for(ProcessNodeType each : ProcessNodeType.values())
        {
            if(each.getValue() == nValue)
            {
                return each;
            }
        }
        // An unknown code such as 7 throws KDException, with the code formatted into a message
        // template that is itself loaded as a resource.
        throw new KDException(String.format(ResManager.loadKDString("无法把数值%d转换为ServiceNodeType枚举类型", "ProcessNodeType_7", "ai-gai-core", new Object[0]), nValue));
    }
    public static ProcessNodeType valueOf(int nValue)
    {
        // Narrowing keeps the low 16 bits, so 65542 becomes 6 and resolves to Condition.
        return valueOf((short)nValue);
    }
}
