/*
 * Reports the outcome of a trust-layer check as a platform ErrorCode, a flag for whether a
 * sensitive word was found, and a message text; a new instance has a null code and message and the
 * flag false.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.exception.ErrorCode;

public class TrustLayerResult {
    private ErrorCode errorCode;
    private boolean containSensitiveWord;
    private String errorMsg;

    public ErrorCode getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
    public boolean isContainSensitiveWord() {
        return containSensitiveWord;
    }
    public void setContainSensitiveWord(boolean containSensitiveWord) {
        this.containSensitiveWord = containSensitiveWord;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
