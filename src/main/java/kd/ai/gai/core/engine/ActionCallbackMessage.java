/*
 * Common base of the callback messages in this document (LLMParsedMessage and LLMSplitMessage
 * extend it). It pairs a long flow instance id with an int node id.
 */
package kd.ai.gai.core.engine;

/**
 * 动作回调消息。带上发起回调的流程和节点，流程在该节点之后继续。
 */
public class ActionCallbackMessage extends Message {

    // 流程实例id，0 表示不在流程中
    private long flowId;

    // 发起回调的节点id
    private int nodeId;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }
}
