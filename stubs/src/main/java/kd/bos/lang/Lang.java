// Stand-in for the host platform: the user interface languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    // The language of this name (as JSON writes it, e.g. "zh_CN"); null when there is none.
    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equals(name)) {
                return lang;
            }
        }
        return null;
    }
}
