/*
 * A Message subclass with the user's text, a prompt id, a streaming flag, a parameter map and a
 * typed callback message. Its accessors are plain, with no checks.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;

public class MserviceLLMMessage extends Message {

    private String userInput;
    private long promptId;
    private boolean isStream;
    /**
     * Held by reference, and may be null if never set.
     */
    private Map<String, String> params;
    /**
     * JsonUtil registers no adapter for this exact declared type, so Gson writes it by reflection
     * without a type envelope.
     */
    private MserviceLLMCallbackMessage callbackMessage;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public MserviceLLMCallbackMessage getCallbackMessage() {
        return this.callbackMessage;
    }

    public void setCallbackMessage(MserviceLLMCallbackMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }
}
