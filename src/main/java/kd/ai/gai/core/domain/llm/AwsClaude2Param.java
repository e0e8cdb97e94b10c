/*
 * Request body for a prompt-completion format: one prompt string, sampling settings, a token limit
 * and stop sequences. A style preset chosen in the constructor fills temperature, top_p, top_k and
 * max_tokens_to_sample. Only the style constructor also creates the stop_sequences list, so the
 * no-argument constructor leaves it null.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class AwsClaude2Param extends LlmParam {
    private int top_p;
    private int top_k;
    private int max_tokens_to_sample;
    private float temperature;
    @MaskingField
    private String prompt;
    private List<String> stop_sequences;
    /**
     * Not serialized, so it only carries an input token count alongside the request.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    public AwsClaude2Param() {
        super();
        setLlmStyle(LlmStyle.BALANCE);
    }

    public AwsClaude2Param(LlmStyle llmStyle) {
        super();
        setLlmStyle(llmStyle);
        // Creates a fresh list holding one stop sequence; a later setStop_sequences call replaces
        // it entirely.
        stop_sequences = new ArrayList<>();
        stop_sequences.add("\\n\\nHuman:");
    }

    public int getTop_p() {
        return top_p;
    }

    public void setTop_p(int top_p) {
        this.top_p = top_p;
    }

    public int getTop_k() {
        return top_k;
    }

    public void setTop_k(int top_k) {
        this.top_k = top_k;
    }

    public int getMax_tokens_to_sample() {
        return max_tokens_to_sample;
    }

    public void setMax_tokens_to_sample(int max_tokens_to_sample) {
        this.max_tokens_to_sample = max_tokens_to_sample;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String toString() {
        return JSON.toJSONString(this);
    }

    public List<String> getStop_sequences() {
        return stop_sequences;
    }

    public void setStop_sequences(List<String> stop_sequences) {
        this.stop_sequences = stop_sequences;
    }

    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * Final, so no subclass can change the presets the constructors apply. Every style uses top_p
     * 1 and max_tokens_to_sample 8000. CREATIVITY sets temperature 0.8 and top_k 1, PRECISION sets
     * temperature 0 and top_k 250, and BALANCE or any other value sets temperature 0.5 and top_k
     * 250. A null style throws NullPointerException from the switch.
     */
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                this.temperature = 0.8f;
                this.top_p = 1;
                this.top_k = 1;
                this.max_tokens_to_sample = 8000;
                break;
            case PRECISION:
                this.temperature = 0f;
                this.top_p = 1;
                this.top_k = 250;
                this.max_tokens_to_sample = 8000;
                break;
            case BALANCE:
            default:
                this.temperature = 0.5f;
                this.top_p = 1;
                this.top_k = 250;
                this.max_tokens_to_sample = 8000;
        }
    }
}
