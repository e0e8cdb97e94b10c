/*
 * Mutable holder of an llm string and a fastjson JSONObject of llm parameters, read and written
 * through plain getters and setters with no validation.
 */
package kd.ai.gai.core.agent.entity;

import com.alibaba.fastjson.JSONObject;

public class LLMTransferRequestBizParams {
    private String llm;
    private JSONObject llmParam;

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public JSONObject getLlmParam() {
        return llmParam;
    }

    public void setLlmParam(JSONObject llmParam) {
        this.llmParam = llmParam;
    }
}
