/*
 * Message carrying one batch of chunk texts to embed with a given LLM, plus the repo and file they
 * belong to. EmbeddingExeService fills chunks and chunkIds from the same batch rows in the same
 * order, sets llm, repoId and fileId, and passes the message to EmbeddingHandler.process. It does
 * not set taskId or vectors.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.enuz.LLM;

/**
 * 一批切片的向量化任务。chunks 与 chunkIds、vectors 按下标对应。
 */
public class EmbeddingMessage extends Message {

    private LLM llm;

    /**
     * Index i is the content of the chunk row chunkIds[i]. Reordering either list on its own
     * breaks that pairing.
     */
    private List<String> chunks;

    private List<Long> chunkIds;

    private List<List<Float>> vectors;

    private long repoId;

    private long fileId;

    private String taskId;

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public List<String> getChunks() {
        return chunks;
    }

    public void setChunks(List<String> chunks) {
        this.chunks = chunks;
    }

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<List<Float>> getVectors() {
        return vectors;
    }

    public void setVectors(List<List<Float>> vectors) {
        this.vectors = vectors;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
