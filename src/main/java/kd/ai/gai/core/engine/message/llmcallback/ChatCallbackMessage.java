/*
 * Parsed LLM result for an assistant chat, plus the user input that prompted the reply.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 助手对话的大模型回调消息
 */
public class ChatCallbackMessage extends LLMParsedMessage {

    private String userInput;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
