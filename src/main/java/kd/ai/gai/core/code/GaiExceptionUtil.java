/*
 * Turns GaiErrorCode constants into platform ErrorCode objects, either returning them or throwing
 * them inside a KDBizException. Helpers differ in how caller text is combined: some fill %s
 * placeholders with String.format, and one appends text after the template.
 */
package kd.ai.gai.core.code;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @类描述： 异常处理工具类
 */
public class GaiExceptionUtil {
    public static ErrorCode buildErr (GaiErrorCode errorCode) {
        return new ErrorCode(errorCode.getCode(), errorCode.getMsg());
    }

    /**
     * Formats with exactly one argument, so templates with two %s raise
     * MissingFormatArgumentException, and templates without %s silently drop extMsg.
     */
    public static ErrorCode buildExtMsgErr (GaiErrorCode errorCode, String extMsg) {
        return new ErrorCode(errorCode.getCode(), String.format(errorCode.getMsg(), extMsg));
    }

    public static void throwGaiException (GaiErrorCode errorCode) {
        throw new KDBizException(new ErrorCode(errorCode.getCode(), errorCode.getMsg()));
    }

    /**
     * Joins the template and extMsg with a space instead of substituting, so any %s in the
     * template stays literal.
     */
    public static void throwGaiException (GaiErrorCode errorCode, String extMsg) {
        throw new KDBizException(new ErrorCode(errorCode.getCode(), String.format("%s %s", errorCode.getMsg(), extMsg)));
    }

    /**
     * The int is formatted into a separate "ai.cvp." namespace, so code 5 becomes "ai.cvp.5".
     */
    public static ErrorCode buildCvpErr (int code, String msg) {
        return new ErrorCode(String.format("ai.cvp.%s", code), msg);
    }

    /**
     * Needed for the two-placeholder templates such as 80002, where args supply the class name and
     * then the field name.
     */
    public static void throwFormatGaiException(GaiErrorCode errorCode, Object ... args) {
        throw new KDBizException(new ErrorCode(errorCode.getCode(), String.format(errorCode.getMsg(), args)));
    }

    /**
     * Keeps ex as the cause of the KDBizException so the original stack trace is preserved.
     */
    public static void throwFormatGaiException(Throwable ex, GaiErrorCode errorCode, Object ... args) {
        throw new KDBizException(ex, new ErrorCode(errorCode.getCode(), String.format(errorCode.getMsg(), args)));
    }

    /**
     * if condition == false then throw gaiException
     * @param condition 条件
     * @param falseThrow 异常类型
     */
    public static void checkCondition(boolean condition, GaiErrorCode falseThrow){
        // Throws the same ErrorCode as the single-argument throwGaiException does; the template is
        // used unformatted.
        if (!condition) {
            throw new KDBizException(new ErrorCode(falseThrow.getCode(), falseThrow.getMsg()));
        }
    }
}
