/*
 * A Message subclass reporting that a flow has ended: the flow id, an error flag and an optional
 * ErrorCode.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

public class EndFlowMessage extends Message {

    private long flowId;
    private boolean isError; // 是否执行错误
    /**
     * Independent of isError: setting one does not set the other, and it stays null unless
     * assigned.
     */
    private ErrorCode errorCode;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Named setError to pair with isError() under JavaBean boolean naming, although the field
     * itself is called isError.
     */
    public void setError(boolean error) {
        isError = error;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
