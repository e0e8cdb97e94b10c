/*
 * Holds the data of one logged prompt call. There are no setters, so every value is fixed by a
 * constructor; the second constructor fills flowId and nodeId from a parsed callback message and
 * delegates to the first.
 */
package kd.ai.gai.core.trace.entity;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * 一次提示词调用的日志数据。flowId 为 0 表示不在流程中。
 */
public class PromptLog {

    private String taskId;

    private String chatSessionId;

    private long traceId;

    // 模型编码
    private String modelName;

    private String userInput;

    // 发给模型的请求参数
    private String llmParamString;

    private long flowId;

    private long nodeId;

    /**
     * The prompt object is kept as passed, not copied, so later changes to it show through
     * getPrompt.
     */
    private Prompt prompt;

    /**
     * start and end are kept as given; nothing here checks that end is not before start or
     * computes a duration.
     */
    private long start;

    private long end;

    public PromptLog(String taskId, String chatSessionId, long traceId, String modelName, String userInput,
            String llmParamString, long flowId, long nodeId, Prompt prompt, long start, long end) {
        this.taskId = taskId;
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.modelName = modelName;
        this.userInput = userInput;
        this.llmParamString = llmParamString;
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.prompt = prompt;
        this.start = start;
        this.end = end;
    }

    /**
     * Takes the flow and node ids from the callback message.
     */
    public PromptLog(String taskId, String chatSessionId, long traceId, String modelName, String userInput,
            String llmParamString, LLMParsedMessage callbackMessage, Prompt prompt, long start, long end) {
        // callbackMessage is read right away, so it must not be null; its ids are copied once, and
        // later changes to the message do not reach this log.
        this(taskId, chatSessionId, traceId, modelName, userInput, llmParamString, callbackMessage.getFlowId(),
                callbackMessage.getNodeId(), prompt, start, end);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUserInput() {
        return userInput;
    }

    public String getLlmParamString() {
        return llmParamString;
    }

    public long getFlowId() {
        return flowId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
