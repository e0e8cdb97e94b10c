/*
 * Request body for a model call, carrying a model name, a free-form parameters object, an input
 * payload and a stream flag.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.llm.base.AliLlmParamInput;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class AliLlmParam extends LlmParam {
    private String model;
    private JSONObject parameters;
    @MaskingField
    private AliLlmParamInput input;
    private boolean stream;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Defaults the model name and seeds parameters with two keys set to 0; setParameters replaces
     * the whole object, so those defaults are lost unless the caller adds them back.
     */
    public AliLlmParam() {
        this.model = "qwen-plus-v1";
        JSONObject param = new JSONObject();
        param.put("M6_SEARCH_IN_FIRST_QUERY", 0);
        param.put("M6_NUM_WEB_SEARCH", 0);
        this.parameters = param;

    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    public AliLlmParamInput getInput() {
        return input;
    }

    public void setInput(AliLlmParamInput input) {
        this.input = input;
    }

    /**
     * Overridden with an empty body, so a style passed here changes none of this request's fields.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle) {
    }
}
