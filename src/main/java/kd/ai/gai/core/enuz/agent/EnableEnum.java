/*
 * Represents a disabled or enabled flag as 0 or 1. Both parsers map every input other than YES's
 * key to NO.
 */
package kd.ai.gai.core.enuz.agent;

import org.apache.commons.lang3.StringUtils;

public enum EnableEnum {


    /**
     * 停用 启用
     */
    NO(0),
    YES(1),



    ;

    private final int key;

    EnableEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }

    public static boolean enable(EnableEnum enableEnum) {
        return enableEnum.getKey() == YES.getKey();
    }

    public static EnableEnum fromKey(int key) {
        return YES.getKey() == key ? YES : NO;
    }

    public static EnableEnum fromKeyStr(String keyStr) {
        // "1" gives YES, while null, "", "true" or "2" all give NO.
        return StringUtils.equalsIgnoreCase(keyStr, YES.getKeyStr()) ? YES : NO;
    }

}
