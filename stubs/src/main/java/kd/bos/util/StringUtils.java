// Stand-in for the host platform: string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean containsIgnoreCase(String s, String search) {
        if (s == null || search == null) {
            return false;
        }
        return s.toLowerCase().contains(search.toLowerCase());
    }

    // The text of the value, or the default when the value is null.
    public static String getStringValue(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
