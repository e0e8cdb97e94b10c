/*
 * Request body for a chat-messages format with a stream flag, a user id, a search switch, the
 * message list and three sampling settings. Constructors apply a style preset, and the no-argument
 * form uses BALANCE.
 */
package kd.ai.gai.core.domain.llm;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;

public class BaiduLlmParam extends LlmParam {

    public BaiduLlmParam() {
        super();
        setLlmStyle(LlmStyle.BALANCE);
    }

    public BaiduLlmParam(LlmStyle llmStyle) {
        super();
        setLlmStyle(llmStyle);
    }

    /**
     * Field initializers run before the constructor body even though they appear after it, so
     * stream is false and disable_search is true by the time setLlmStyle runs, and the preset
     * touches neither.
     */
    private boolean stream = false;
    private String user_id;
    private boolean disable_search = true;
    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;

    /**
     * These start at 0 and are overwritten by the preset in either constructor, since every branch
     * sets all three.
     */
    private float temperature;
    private float top_p;
    private float penalty_score;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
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

    public float getPenalty_score() {
        return penalty_score;
    }

    public void setPenalty_score(float penalty_score) {
        this.penalty_score = penalty_score;
    }

    /**
     * Final, so subclasses cannot alter the presets. CREATIVITY sets temperature 0.8, top_p 1.0
     * and penalty_score 2.0. PRECISION sets 0.01, 0 and 1.0. BALANCE and any other value set 0.2,
     * 1.0 and 1.0. A null style throws NullPointerException from the switch.
     */
    protected final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                this.temperature = 0.8f;
                this.top_p = 1.0f;
                this.penalty_score = 2.0f;
                break;
            case PRECISION:
                this.temperature = 0.01f;
                this.top_p = 0f;
                this.penalty_score = 1.0f;
                break;
            case BALANCE:
            default:
                this.temperature = 0.2f;
                this.top_p = 1.0f;
                this.penalty_score = 1.0f;
        }
    }

    public boolean isDisable_search() {
        return disable_search;
    }

    public void setDisable_search(boolean disable_search) {
        this.disable_search = disable_search;
    }
}
