// Stand-in for the host platform: string helpers of the data layer.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(String s, String search) {
        if (s == null || search == null) {
            return false;
        }
        return s.toLowerCase().contains(search.toLowerCase());
    }

    public static String replace(String s, String search, String replacement) {
        if (isEmpty(s) || isEmpty(search) || replacement == null) {
            return s;
        }
        return s.replace(search, replacement);
    }
}
