/*
 * Holds the data of one logged knowledge-base vector search, fixed by a constructor since there
 * are no setters. The callback-message constructor only supplies flowId and nodeId and delegates
 * to the full one.
 */
package kd.ai.gai.core.trace.entity;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * 一次知识库向量检索的日志数据。flowId 为 0 表示不在流程中。
 */
public class VectorRetrieverLog {

    private String chatSessionId;

    private long traceId;

    private String userInput;

    // 检索结果（切片的 JSON）
    private String vectorOutput;

    private long flowId;

    private long nodeId;

    /**
     * The prompt is kept by reference, as are the other fields.
     */
    private Prompt prompt;

    /**
     * start and end are stored without checks or unit conversion.
     */
    private long start;

    private long end;

    /**
     * vectorOutput is stored as the given text; nothing here serialises chunks into it.
     */
    public VectorRetrieverLog(String chatSessionId, long traceId, String userInput, String vectorOutput,
            long flowId, long nodeId, Prompt prompt, long start, long end) {
        this.chatSessionId = chatSessionId;
        this.traceId = traceId;
        this.userInput = userInput;
        this.vectorOutput = vectorOutput;
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.prompt = prompt;
        this.start = start;
        this.end = end;
    }

    /**
     * Takes the flow and node ids from the callback message.
     */
    public VectorRetrieverLog(String chatSessionId, long traceId, String userInput, String vectorOutput,
            LLMParsedMessage callbackMessage, Prompt prompt, long start, long end) {
        // callbackMessage is dereferenced at once, so it must not be null; its flow and node ids
        // are copied at construction.
        this(chatSessionId, traceId, userInput, vectorOutput, callbackMessage.getFlowId(),
                callbackMessage.getNodeId(), prompt, start, end);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getUserInput() {
        return userInput;
    }

    public String getVectorOutput() {
        return vectorOutput;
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
