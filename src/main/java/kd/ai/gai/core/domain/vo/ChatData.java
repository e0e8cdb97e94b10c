/*
 * Holds one chat message or stream fragment: the session id, the message text, the stream and
 * concatLast flags, a fragment index, and task and flow ids. Every field uses plain accessors; the
 * booleans default to false and index defaults to 0.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 一条聊天消息（或流式片段）。id 是会话id，index 是片段序号。
 */
public class ChatData {

    private String id;

    private String message;

    private boolean stream;

    // 是否拼接到上一条消息
    private boolean concatLast;

    /**
     * Starts at 0 when unset, so a first fragment and an unnumbered message both read 0.
     */
    private int index;

    private String taskId;

    private String flowId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isConcatLast() {
        return concatLast;
    }

    public void setConcatLast(boolean concatLast) {
        this.concatLast = concatLast;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }
}
