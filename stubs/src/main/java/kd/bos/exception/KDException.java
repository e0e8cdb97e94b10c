// Stand-in for the host platform: the base runtime exception carrying an ErrorCode.
package kd.bos.exception;

import java.text.MessageFormat;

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

    // The args fill {0}-style or %s-style placeholders of the code's message, if it has any.
    static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            if (msg.contains("{0")) {
                return MessageFormat.format(msg, args);
            }
            if (msg.contains("%")) {
                return String.format(msg, args);
            }
        } catch (RuntimeException e) {
            return msg;
        }
        return msg;
    }
}
