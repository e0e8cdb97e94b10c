/*
 * Carries a prompt both as an id and as a resolved Prompt object, with parameters, user text,
 * repository ids and a top-K count. It also holds a sync flag, a streaming flag, and the
 * LLMParsedMessage that serves as the callback. The class has accessors only and does not check
 * that its values agree with each other.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * 传递发给大模型的信息
 */
public class LLMMessage extends Message {

    /**
     * Nothing here keeps this id consistent with the prompt field below; either may be set without
     * the other.
     */
    private long promptId;
    private Prompt prompt;
    /**
     * Protected rather than private, so subclasses can read or write it without the accessors.
     */
    protected boolean sync;
    private boolean isStream;
    private Map<String, String> paramMap;
    private String userInput;
    /**
     * Because it is declared as LLMParsedMessage, JsonUtil's Gson writes it through
     * LLMParsedMessageTypeAdapter. Its concrete class name is therefore stored and restored on
     * reading.
     */
    private LLMParsedMessage callbackMessage;
    private List<Long> repoIdList;
    /**
     * Stays 0 unless set; no range is enforced.
     */
    private int useKnowledgeTopK;


    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public LLMParsedMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(LLMParsedMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public int getUseKnowledgeTopK() {
        return this.useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }
}
