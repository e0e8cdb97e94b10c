/*
 * Message naming a streaming task by its string taskId and, optionally, a flow instance by its
 * long flowId to halt along with it.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * 停止流式输出的任务，和/或停止流程
 */
public class StopStreamMessage extends Message {

    private String taskId;

    // 0 表示不停止流程
    private long flowId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
