/*
 * Carries the request fields for a Tencent chat call: a per-object query id, the sampling
 * settings, an integer stream flag and the message list. The style constructor fills temperature
 * and top_p through setLlmStyle. The no-argument constructor leaves both at 0 for callers to set
 * with the setters. inPutToken is kept on the object for counting but is excluded from the
 * serialized JSON.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;

public class TencentLlmV1Param extends LlmParam {
    /**
     * Leaves temperature, top_p and stream at 0 and messages null until their setters run.
     */
    public TencentLlmV1Param() {

    }

    public TencentLlmV1Param(LlmStyle llmStyle) {
        setLlmStyle(llmStyle);
    }

    /**
     * Each instance gets its own random UUID string when it is built; setQuery_id can replace it.
     */
    private String query_id = UUID.randomUUID().toString();
    private float temperature;
    private float top_p;
    /**
     * Kept as an int rather than a boolean, so the JSON carries a number for the stream flag.
     */
    private int stream;
    private List<MessageItem4AzureBaiduTencentXf> messages;
    @JSONField(serialize=false)
    private int inPutToken;

    public String getQuery_id() {
        return query_id;
    }

    public void setQuery_id(String query_id) {
        this.query_id = query_id;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public int getStream() {
        return stream;
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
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
     * 根据回答风格设置 temperature 和 top_p
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        // top_p is 1.0 in every branch, so only temperature varies: 0.8 for CREATIVITY, 0.5 for
        // BALANCE, and 0 for PRECISION and any unlisted style.
        switch (llmStyle) {
            case CREATIVITY:
                temperature = 0.8f;
                top_p = 1.0f;
                break;
            case BALANCE:
                temperature = 0.5f;
                top_p = 1.0f;
                break;
            case PRECISION:
                temperature=0f;
                top_p=1.0f;
                break;
            default:
                temperature = 0f;
                top_p = 1.0f;
                break;
        }
    }
}
