/*
 * Mutable holder of a repository id, an LLM value and a ChunkRule.ChunkStrategy, set through the
 * constructor or the setters.
 */
package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.ChunkRule;

public class RepoOcrAsyncVO {
    /**
     * Fields have package access, so classes in this package can bypass the accessors; repoId is a
     * boxed Long and may be null, unlike RepoDataInfo's primitive id.
     */
    Long repoId;
    LLM llm;
    ChunkRule.ChunkStrategy chunkStrategy;

    public RepoOcrAsyncVO() {
    }

    public RepoOcrAsyncVO(Long repoId, LLM llm, ChunkRule.ChunkStrategy chunkStrategy) {
        this.repoId = repoId;
        this.llm = llm;
        this.chunkStrategy = chunkStrategy;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public ChunkRule.ChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(ChunkRule.ChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }
}
