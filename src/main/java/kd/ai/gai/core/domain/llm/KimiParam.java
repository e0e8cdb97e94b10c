/*
 * Holds the request body for the Moonshot chat model and turns it into JSON through fastjson in
 * toString. Both constructors end in the two-argument setLlmStyle. It fixes n and top_p at 1,
 * picks temperature from the answer style and picks the model name from the LLM enum. The
 * one-argument override and the no-argument constructor always pass the 8k model. inPutToken
 * travels with the object but is left out of the serialized JSON.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 月之暗面 KIMI 请求参数
 */
public class KimiParam extends LlmParam {

    /**
     * 模型名称
     */
    private String model;
    /**
     * 采样温度，温度越高越有创意
     */
    private float temperature;
    /**
     * 输入的消息
     */
    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * 是否为流式返回
     */
    private boolean stream;

    public boolean isStream() {
        return this.stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Ends in setLlmStyle(BALANCE, MOONSHOT_V1_8K), so a bare instance has temperature 0.3 and
     * model "moonshot-v1-8k".
     */
    public KimiParam() {
        setLlmStyle(LlmStyle.BALANCE);
    }

    /**
     * Example: (CREATIVITY, MOONSHOT_V1_32K) gives n 1, top_p 1, temperature 0.7 and model
     * "moonshot-v1-32k".
     */
    public KimiParam(LlmStyle llmStyle, LLM llm) {
        setLlmStyle(llmStyle, llm);
    }

    private float top_p;
    private int n;
    /**
     * Input token count kept on the object; serialize=false keeps it out of the JSON that toString
     * produces.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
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

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Final, so subclasses cannot change which model a style-only call picks; it always pins the
     * 8k model.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle) {
        setLlmStyle(llmStyle, LLM.MOONSHOT_V1_8K);
    }
    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }
    protected final void setLlmStyle(LlmStyle llmStyle, LLM llm) {

        n = 1;
        top_p = 1f;
        // Any style other than CREATIVITY or PRECISION, BALANCE included, falls through to 0.3.
        switch (llmStyle) {

            case CREATIVITY:
                temperature = 0.7f;
                break;
            case PRECISION:
                temperature = 0.2f;
                break;
            case BALANCE:
            default:
                temperature = 0.3f;
                break;
        }
        switch (llm){
            case MOONSHOT_V1_8K:{
                model="moonshot-v1-8k";
                break;
            }
            case MOONSHOT_V1_32K:{
                model="moonshot-v1-32k";
                break;
            }
            case MOONSHOT_V1_128K:{
                model="moonshot-v1-128k";
                break;
            }
            // An LLM value outside the three Moonshot cases leaves model as it was, which is null
            // on a freshly built object.
            default:{
                break;
            }
        }
    }

}
