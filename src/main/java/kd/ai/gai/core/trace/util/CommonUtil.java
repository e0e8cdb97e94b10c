/*
 * Gives an exception's full stack trace as text via commons-lang3.
 */
package kd.ai.gai.core.trace.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommonUtil {

    public static String getStackTrace(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
