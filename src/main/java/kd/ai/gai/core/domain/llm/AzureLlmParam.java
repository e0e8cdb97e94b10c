/*
 * Request body for a chat-messages format with a stream flag, sampling settings, penalties, a user
 * field and the message list. Each constructor applies a style preset before any setter runs, so
 * setters called afterwards override the preset values. The no-argument form uses BALANCE, and
 * stream starts false as a primitive default.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class AzureLlmParam extends LlmParam {

    private boolean stream;

    private float temperature;
    private float top_p;
    private float presence_penalty;
    private float frequency_penalty;
    private String user;
    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * Kept out of the serialized body; it only records an input token count next to the request.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public AzureLlmParam() {
        super();
        setLlmStyle(LlmStyle.BALANCE);
    }

    public AzureLlmParam(LlmStyle llmStyle) {
        super();
        setLlmStyle(llmStyle);
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public float getFrequency_penalty() {
        return frequency_penalty;
    }

    public void setFrequency_penalty(float frequency_penalty) {
        this.frequency_penalty = frequency_penalty;
    }

    public float getPresence_penalty() {
        return presence_penalty;
    }

    public void setPresence_penalty(float presence_penalty) {
        this.presence_penalty = presence_penalty;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    /**
     * Returns the object as JSON, so the result includes message content but not inPutToken.
     */
    public String toString() {
        return JSON.toJSONString(this);
    }

    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * Final, so no subclass can change the presets the constructors apply. CREATIVITY gives
     * temperature 0.8, top_p 0.9 and both penalties 0.1. PRECISION gives temperature 0, top_p 0.95
     * and penalties 0.5. BALANCE and any other value give 0.5, 0.95 and penalties 0. For example,
     * new AzureLlmParam(LlmStyle.PRECISION) holds temperature 0.0 and presence_penalty 0.5. A null
     * style throws NullPointerException.
     */
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                this.temperature = 0.8f;
                this.top_p = 0.9f;
                this.presence_penalty = 0.1f;
                this.frequency_penalty = 0.1f;
                break;
            case PRECISION:
                this.temperature = 0f;
                this.top_p = 0.95f;
                this.presence_penalty = 0.5f;
                this.frequency_penalty = 0.5f;
                break;
            case BALANCE:
            default:
                this.temperature = 0.5f;
                this.top_p = 0.95f;
                this.presence_penalty = 0f;
                this.frequency_penalty = 0f;
        }
    }
}
