/*
 * Extends BaiduLlmParam with one extra system string. Both constructors pass straight through to
 * the parent, so any style-based setup happens there.
 */
package kd.ai.gai.core.domain.llm;

import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 文心一言的请求参数，系统提示词单独放在 system 中。
 */
public class BaiduWithSystemLlmParam extends BaiduLlmParam {

    /**
     * Carries the MaskingField marker, as do the prompt and message text fields in the other
     * request types.
     */
    @MaskingField
    private String system;

    public BaiduWithSystemLlmParam() {
        super();
    }

    public BaiduWithSystemLlmParam(LlmStyle llmStyle) {
        super(llmStyle);
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
