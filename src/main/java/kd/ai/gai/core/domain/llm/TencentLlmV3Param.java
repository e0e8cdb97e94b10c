/*
 * Models a Tencent chat request whose JSON keys are capitalised through JSONField names; for
 * example, temperature is written as "Temperature" and messages as "Messages". Fields are filled
 * through plain setters, or the style constructor sets temperature and topP through setLlmStyle.
 * StreamModeration starts as true. inPutToken is kept on the object but is never serialized.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Tencent;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class TencentLlmV3Param extends LlmParam {
    /**
     * Leaves temperature and topP at 0, stream false, model null and messages null until the
     * setters run.
     */
    public TencentLlmV3Param() {

    }

    public TencentLlmV3Param(LlmStyle llmStyle) {
        setLlmStyle(llmStyle);
    }

    @JSONField(name="Temperature" )
    private float temperature;
    @JSONField(name="TopP" )
    private float topP;
    @JSONField(name="Stream" )
    private boolean stream;
    @JSONField(name="Model" )
    private String model;
    @JSONField(name="StreamModeration" )
    private boolean streamModeration = true;
    @MaskingField
    @JSONField(name="Messages" )
    private List<MessageItem4Tencent> messages;
    @JSONField(serialize=false)
    private int inPutToken;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTopP() {
        return topP;
    }

    public void setTopP(float topP) {
        this.topP = topP;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isStreamModeration() {
        return streamModeration;
    }

    public void setStreamModeration(boolean streamModeration) {
        this.streamModeration = streamModeration;
    }

    public List<MessageItem4Tencent> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4Tencent> messages) {
        this.messages = messages;
    }

    @Override
    public int getInPutToken() {
        return this.inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * 设置腾讯大模型回答风格
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        // Uses the same table as TencentLlmV1Param: topP stays 1.0 and temperature is 0.8, 0.5 or
        // 0, with PRECISION and unlisted styles sharing 0.
        switch (llmStyle) {
            case CREATIVITY:
                temperature = 0.8f;
                topP = 1.0f;
                break;
            case BALANCE:
                temperature = 0.5f;
                topP = 1.0f;
                break;
            case PRECISION:
                temperature=0f;
                topP=1.0f;
                break;
            default:
                temperature = 0f;
                topP = 1.0f;
                break;
        }
    }
}
