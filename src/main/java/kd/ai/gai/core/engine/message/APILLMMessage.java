/*
 * A Message subclass holding the inputs of a model request. These are a prompt id, a parameter
 * map, the user's text, a list of repository ids with a top-K count, and a streaming flag. It has
 * only plain accessors, with no validation or defaults beyond Java's zero values.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;

public class APILLMMessage extends Message {

    private long promptId;
    /**
     * Stored by reference, so a caller that later changes the map also changes this message.
     */
    private Map<String, String> paramMap;
    private String userInput;
    /**
     * Kept as given and may be null if never set; nothing here copies or checks it.
     */
    private List<Long> repoIdList;
    /**
     * Stays 0 unless set, and no range is enforced here.
     */
    private int useKnowledgeTopK;
    private boolean stream;

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }


    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public int getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
