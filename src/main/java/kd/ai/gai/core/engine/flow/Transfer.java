/*
 * Serializable edge of a flow graph. It refers to its source and target nodes by int node id
 * instead of holding node objects, and carries an optional Condition for the transfer. The
 * endpoints are plain ints, so a new instance holds 0 in both until they are set.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * 连线。从 fromNodeId 指向 toNodeId，-1 表示未连接。condition 为空时无条件通过。
 */
public class Transfer implements Serializable {

    private int id;

    private int fromNodeId;

    private int toNodeId;

    // 转移条件
    private Condition condition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(int fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(int toNodeId) {
        this.toNodeId = toNodeId;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
