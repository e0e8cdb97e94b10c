package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import org.apache.commons.lang3.StringUtils;

public class StrUtils {

    /**
     * Ids go to the page as text, so long values keep their precision in JavaScript. null stays
     * null.
     */
    public static String longAsString(Long value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Blank or non-numeric text gives 0.
     */
    public static long stringToLong(String value) {
        if (StringUtils.isBlank(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static boolean isValidJson(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        try {
            JSON.parse(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
