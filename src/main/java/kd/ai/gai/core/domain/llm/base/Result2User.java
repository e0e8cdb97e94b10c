/*
 * Carries the outcome of one model or embedding call: a result code and error text, a task id and
 * the content. It also holds the masking context, the request that was sent, and the retrieved
 * chunks with their timing. The four-argument constructor fills only the first group; the other
 * fields come through setters and stay null, or 0 for the two times, until then.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.TrustLayerContext;

/**
 * 一次大模型（或向量化）调用的结果。异步调用时 content 为空，结果随后回调。
 */
public class Result2User {

    private String code;

    private String errMsg;

    private String taskId;

    private String content;

    // 脱敏上下文
    private TrustLayerContext trustLayerContext;

    // 发给模型的请求参数
    private String llmParamString;

    // 检索出的知识切片
    private List<Chunk> chunkList;

    // 检索开始、结束时间（毫秒）
    private long beforeChunk;

    /**
     * Subtracting beforeChunk from endChunk gives the retrieval time in milliseconds, for example
     * 1500 - 1200 = 300; both are 0 if never set.
     */
    private long endChunk;

    public Result2User() {
    }

    /**
     * Leaves trustLayerContext, llmParamString and chunkList null and both chunk times at 0.
     */
    public Result2User(String code, String errMsg, String taskId, String content) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public TrustLayerContext getTrustLayerContext() {
        return trustLayerContext;
    }

    public void setTrustLayerContext(TrustLayerContext trustLayerContext) {
        this.trustLayerContext = trustLayerContext;
    }

    public String getLlmParamString() {
        return llmParamString;
    }

    public void setLlmParamString(String llmParamString) {
        this.llmParamString = llmParamString;
    }

    public List<Chunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<Chunk> chunkList) {
        this.chunkList = chunkList;
    }

    public long getBeforeChunk() {
        return beforeChunk;
    }

    public void setBeforeChunk(long beforeChunk) {
        this.beforeChunk = beforeChunk;
    }

    public long getEndChunk() {
        return endChunk;
    }

    public void setEndChunk(long endChunk) {
        this.endChunk = endChunk;
    }
}
