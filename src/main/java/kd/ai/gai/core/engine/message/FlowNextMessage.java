/*
 * A Message subclass naming a flow and the node it is leaving, with accessors only.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

public class FlowNextMessage extends Message {

    long flowId;
    /**
     * Held as an int, while flowId is a long.
     */
    int preNodeId;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getPreNodeId() {
        return preNodeId;
    }

    public void setPreNodeId(int preNodeId) {
        this.preNodeId = preNodeId;
    }
}
