/*
 * Names three model answer styles, each holding a lowercase value string. parse compares the input
 * with the constant name ignoring case, so "Balance" gives BALANCE; unknown or null input gives
 * null.
 */
package kd.ai.gai.core.enuz;

/**
 * <p>
 * 大模型风格
 * </p>
 *
 */
public enum LlmStyle {

    CREATIVITY("creativity"),

    BALANCE("balance"),

    PRECISION("precision");

    private String value;

    LlmStyle(String value) {
        this.value = value;
    }

    LlmStyle(){}

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static LlmStyle parse(String value) {
        for (LlmStyle style : LlmStyle.values()) {
            if (style.toString().equalsIgnoreCase(value)) {
                return style;
            }
        }
        return null;
    }
}
