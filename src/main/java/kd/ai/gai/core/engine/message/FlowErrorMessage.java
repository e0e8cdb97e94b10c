/*
 * Message ending a flow instance, identified by flowId, with an ErrorCode, a prompt text, or both.
 * Nothing in the class requires either field to be set.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * 流程出错，或带着提示文本提前结束
 */
public class FlowErrorMessage extends Message {

    private long flowId;

    private ErrorCode errorCode;

    // 提示文本，可为空
    private String msg;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
