/*
 * Names the fields of a sensitive-words record, plus a separator constant fixed to a bare line
 * feed whatever the operating system's own separator is.
 */
package kd.ai.gai.core.constant;

/**
 * description: 敏感词字段
 *
 */
public class Constant_SensitiveWords {

    /**
     * 敏感词内容
     */
    public static final String WORDS = "words";

    /**
     * 敏感词内容大文本
     */
    public static final String WORDS_TAG = "words_tag";

    /**
     * 输入应答
     */
    public static final String INPUTANSWER = "inputanswer";

    /**
     * 输出回答
     */
    public static final String OUTPUTANSWER = "outputanswer";

    /**
     * 换行符
     */
    public static final String LINESEPARATOR = "\n";

    /**
     * Private, so the class is never instantiated.
     */
    private Constant_SensitiveWords() {
    }
}
