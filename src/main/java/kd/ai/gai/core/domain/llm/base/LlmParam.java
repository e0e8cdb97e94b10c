/*
 * Abstract base for model parameter beans: each subclass must implement setLlmStyle, and all share
 * an input token count.
 */
package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.LlmStyle;

public abstract class LlmParam {

    /**
     * fastjson skips this field when serializing, so the count is never written to the JSON.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    protected abstract void setLlmStyle(LlmStyle llmStyle);

    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }
}
