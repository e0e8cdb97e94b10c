/*
 * Builds the request body for a chat endpoint that takes a numeric model id, a business number, an
 * end-user field and a timestamp alongside the usual sampling settings. Each constructor first
 * applies an answer style through setLlmStyle, which sets temperature, top_p and both penalties
 * together. The no-argument and int constructors then assign the model id. toString serializes the
 * whole object with fastjson and leaves out inPutToken.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class XmindAiLlmParam extends LlmParam {

    /**
     * timeStamp and endUser have no initial value; they stay 0 and null unless their setters are
     * called.
     */
    private long timeStamp;
    /**
     * Preset on every instance; setTppBizNo replaces it.
     */
    private String tppBizNo = "cosmic-gai";
    private String endUser;
    private boolean stream;
    private float top_p;
    private float frequency_penalty;
    private float presence_penalty;
    private float temperature;

    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    @JSONField(serialize=false)
    private int inPutToken;
    /**
     * A numeric model selector rather than a name: the no-argument constructor sets 5, and the int
     * constructor takes the caller's value.
     */
    private int model;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Applies the balanced style, then model 5, so a bare instance has temperature 0.5, top_p
     * 0.95, both penalties 0 and model 5.
     */
    public XmindAiLlmParam() {
        setLlmStyle(LlmStyle.BALANCE);
        this.model = 5;
    }

    public XmindAiLlmParam(int model) {
        setLlmStyle(LlmStyle.BALANCE);
        this.model = model;
    }

    /**
     * Does not assign model, so it stays at the int default 0 until setModel is called.
     */
    public XmindAiLlmParam(LlmStyle llmStyle) {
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

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTppBizNo() {
        return tppBizNo;
    }

    public void setTppBizNo(String tppBizNo) {
        this.tppBizNo = tppBizNo;
    }

    public String getEndUser() {
        return endUser;
    }

    public void setEndUser(String endUser) {
        this.endUser = endUser;
    }

    public int getModel() {
        return this.model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    @Override
    public int getInPutToken() {
        return this.inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        // Every branch sets all four sampling fields, so restyling later overwrites each earlier
        // value. Example: PRECISION gives temperature 0, top_p 0.95 and both penalties 0.5.
        // BALANCE and any unlisted style give 0.5, 0.95, 0 and 0.
        switch (llmStyle) {

            case CREATIVITY:
                temperature = 0.8f;
                top_p = 0.90f;
                presence_penalty = 0.1f;
                frequency_penalty = 0.1f;
                break;
            case PRECISION:
                temperature = 0.0f;
                top_p = 0.95f;
                presence_penalty = 0.5f;
                frequency_penalty = 0.5f;
                break;
            case BALANCE:
            default:
                temperature = 0.5f;
                top_p = 0.95f;
                presence_penalty = 0f;
                frequency_penalty = 0f;
                break;
        }
    }
}
