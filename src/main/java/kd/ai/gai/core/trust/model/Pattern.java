/*
 * Immutable pairing of a regular expression string with a float score; both values are fixed by
 * the constructor.
 */
package kd.ai.gai.core.trust.model;

/**
 * 模式
 */
public class Pattern {
    /** 正则表达式 */
    private String regex;
    /** 得分 */
    private float score;

    public Pattern(String regex, float score) {
        this.regex = regex;
        this.score = score;
    }

    public String getRegex() {
        return regex;
    }

    public float getScore() {
        return score;
    }
}
