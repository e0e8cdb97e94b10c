/*
 * Shapes a chat request as nested objects: parameter.chat holds the model domain and the
 * temperature, and payload.message.text holds the messages. setTemperature and setMessages build
 * any missing level on the way down. They can therefore be called on an object from the
 * no-argument constructor, whose parameter and payload start null. Lombok generates the remaining
 * getters and setters at every level.
 */
package kd.ai.gai.core.domain.llm;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class XunFeiLlmParam extends LlmParam {

    private Parameter parameter;
    @MaskingField
    private Payload payload;


    public XunFeiLlmParam(){};

    public XunFeiLlmParam(LlmStyle llmStyle) {
        setLlmStyle(llmStyle);
    }

    // 模型拓展参数
    @Getter
    @Setter
    public static class Parameter {
        private ParameterChat chat = new ParameterChat();
    }

    // 模型拓展参数
    @Getter
    @Setter
    public static class ParameterChat {
        /**
         * Every new ParameterChat starts with domain "generalv3"; only temperature is changed by
         * the style logic.
         */
        private String domain = "generalv3";
        /**
         * 核采样阈值，取值越高随机性越强
         */
        private float temperature;
    }

    @Getter
    @Setter
    public static class Payload {
        @MaskingField
        private PayloadMessage message;
    }

    // 具体的消息内容
    @Getter
    @Setter
    public static class PayloadMessage {
        @MaskingField
        private List<MessageItem4AzureBaiduTencentXf> text;
    }

    public void setTemperature(float temperature) {
        if (this.parameter == null) {
            this.parameter = new Parameter();
        }
        // Reads the nested field directly. Parameter creates its own ParameterChat, so the null
        // branch runs only after setChat(null).
        ParameterChat chat = this.parameter.chat ;
        if (chat == null) {
            chat = new ParameterChat();
            this.parameter.setChat(chat);
        }
        chat.setTemperature(temperature);
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> textList) {
        if (this.payload == null) {
            this.payload = new Payload();
        }
        // Reuses an existing PayloadMessage and only replaces its text list. The setMessage call
        // below is what attaches a newly created one to the payload.
        PayloadMessage payloadMessage = this.payload.getMessage();
        if (payloadMessage == null) {
            payloadMessage = new PayloadMessage();
        }
        payloadMessage.setText(textList);
        this.payload.setMessage(payloadMessage);
    }

    @Override
    public final void setLlmStyle(LlmStyle llmStyle) {
        switch (llmStyle) {
            case CREATIVITY:
                setTemperature(0.8f);
                break;
            case BALANCE:
                setTemperature(0.5f);
                break;
            case PRECISION:
            default:
                setTemperature(0.01f);
                break;
        }
    }
}
