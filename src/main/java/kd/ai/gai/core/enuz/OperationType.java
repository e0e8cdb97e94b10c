/*
 * Converts between a short code and one of two operation sides, Client as 0 and Server as 1, by
 * scanning values() for a matching code.
 */
package kd.ai.gai.core.enuz;

import kd.bos.exception.KDException;

/**
 * 操作类型枚举类
 * 属于Core模块
 */
public enum OperationType
{
    /**
     * 客户端
     */
    Client(0),
    /**
     * 服务器端
     */
    Server(1);

    private short nCode;
    private OperationType(int nValue)
    {
        nCode = (short)nValue;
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
    public static OperationType valueOf(short nValue)
    {
        for(OperationType each : OperationType.values())
        {
            if(each.getValue() == nValue)
            {
                return each;
            }
        }
        // An unmatched code, for example 2, throws KDException instead of returning null.
        throw new KDException(String.format("无法把数值%d转换为OperationType枚举类型", nValue));
    }
    public static OperationType valueOf(int nValue)
    {
        // The cast keeps only the low 16 bits, so 65536 becomes 0 and resolves to Client.
        return valueOf((short)nValue);
    }
}
