/*
 * Action node that runs a large-model prompt chosen by llmPromptId. It carries mappings for the
 * user input and the knowledge base, plus flags for streaming output and for merging the last
 * message card.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 执行大模型提示词。
 */
public class LLMAction extends Action {
    /**
     * LLM提示词id
     */
    private long llmPromptId;

    /**
     * 是否采用流式输出
     */
    private boolean isStream;

    /**
     * 用户输入参数
     */
    private VarMapper userInputMapper;

    /**
     * 是否合并最后一条消息
     */
    private boolean mergeLastMessageCard;

    /**
     * 知识库
     */
    private VarMapper repoMapper;

    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    /**
     * Flow.createLLMAction sets this to true, while Flow's appendLLMAction and insertLLMAction
     * leave it at the default false, so the way an action is created decides its streaming.
     */
    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }
}
