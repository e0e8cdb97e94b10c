// Stand-in for the host platform: the base runtime exception carrying an ErrorCode.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    // The args fill the placeholders of the code's message, as ResManager does.
    private static String format(ErrorCode errorCode, Object... args) {
        return errorCode == null ? null : ResManager.loadKDString(errorCode.getMessage(), null, null, args);
    }
}
