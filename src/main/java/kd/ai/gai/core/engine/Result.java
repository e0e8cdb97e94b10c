/*
 * Serializable outcome of handling a message: an optional ErrorCode, a RUNNING or END status, a
 * callback flag with a task id, and a string map of output variables. A new Result starts with no
 * error, no task id and null data.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * 消息处理结果
 */
public class Result implements Serializable {

    public enum Status {
        // 仍在运行，结果稍后给出
        RUNNING,
        // 已结束
        END
    }

    private ErrorCode errorCode;

    /**
     * Starts as RUNNING and neither constructor changes it, so a handler that finishes at once
     * must call setStatus(END) itself.
     */
    private Status status = Status.RUNNING;

    // 结果稍后通过回调给出
    private boolean callback;

    private String taskId;

    // 输出变量
    private Map<String, String> data;

    public Result() {
    }

    /**
     * Sets only the error; status stays RUNNING and data stays null.
     */
    public Result(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isCallback() {
        return callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
