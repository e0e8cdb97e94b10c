// Stand-in for the host platform: the user interface languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    // Accepts "zh_CN" or "zh-CN" in any case; an unknown name gives null.
    public static Lang from(String name) {
        if (name == null) {
            return null;
        }
        String n = name.replace('-', '_');
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(n)) {
                return lang;
            }
        }
        return null;
    }
}
