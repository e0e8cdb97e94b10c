/*
 * Request holder for the Kingdee model, built on LlmParam, with a system string, the user input
 * and a stream flag. Only the no-argument constructor exists, and setLlmStyle is overridden as an
 * empty method.
 */
package kd.ai.gai.core.domain.llm;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 金蝶大模型的请求参数
 */
public class KingdeeLlmParam extends LlmParam {

    /**
     * Both text fields carry MaskingField; the stream flag does not.
     */
    @MaskingField
    private String system;

    @MaskingField
    private String userInput;

    /**
     * Primitive, so it is false until setStream(true) is called.
     */
    private boolean stream;

    public KingdeeLlmParam() {
        super();
    }

    /**
     * The Kingdee model takes no sampling parameters, so the style changes nothing.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle) {
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
