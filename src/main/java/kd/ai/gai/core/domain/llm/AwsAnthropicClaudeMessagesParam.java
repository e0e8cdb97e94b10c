/*
 * Request body in a messages format, built from a version string, a token limit, a system prompt,
 * a message list, a temperature and stop sequences. Both constructors apply a style preset that
 * sets max_tokens and temperature, and setters can change the fields afterwards. fastjson names
 * JSON keys from the getters, which is why fields and accessors keep snake_case names such as
 * max_tokens.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Claude3;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class AwsAnthropicClaudeMessagesParam extends LlmParam {
    private String anthropic_version = "bedrock-2023-05-31";
    private int max_tokens;
    @MaskingField
    private String system;
    @MaskingField
    private List<MessageItem4Claude3> messages;
    private float temperature;
    private List<String> stop_sequences;
    /**
     * Excluded from the serialized body, so a caller can record an input token count without it
     * reaching the request.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    public AwsAnthropicClaudeMessagesParam() {
        super();
        setLlmStyle(LlmStyle.BALANCE);
    }

    public AwsAnthropicClaudeMessagesParam(LlmStyle llmStyle) {
        super();
        setLlmStyle(llmStyle);


    }

    /**
     * Serializes the whole object, including the system prompt and messages, so the string can be
     * large.
     */
    public String toString() {
        return JSON.toJSONString(this);
    }

    public String getAnthropic_version() {
        return anthropic_version;
    }

    public void setAnthropic_version(String anthropic_version) {
        this.anthropic_version = anthropic_version;
    }

    public int getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(int max_tokens) {
        this.max_tokens = max_tokens;
    }

    public List<MessageItem4Claude3> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4Claude3> messages) {
        this.messages = messages;
    }

    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setStop_sequences(List<String> stop_sequences) {
        this.stop_sequences = stop_sequences;
    }

    public List<String> getStop_sequences() {
        return stop_sequences;
    }

    /**
     * Final, so no subclass can change the presets both constructors apply. Every branch sets
     * max_tokens to 4096. Temperature is 1 for CREATIVITY, 0 for PRECISION and 0.5 for BALANCE;
     * for example, a PRECISION instance starts with 4096 and 0.0. The default branch keeps the
     * current temperature. A null style throws NullPointerException from the switch.
     */
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                this.max_tokens = 4096;
                this.temperature = 1;
                break;
            case PRECISION:
                this.max_tokens = 4096;
                this.temperature = 0f;
                break;
            case BALANCE:
                this.max_tokens = 4096;
                this.temperature = 0.5f;
                break;
            default:
                this.max_tokens = 4096;
        }
    }
}
