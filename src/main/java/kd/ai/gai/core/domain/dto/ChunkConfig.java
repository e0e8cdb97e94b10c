/*
 * Pairs a chunk rule and a knowledge source type with the content length to use for each chunk.
 * The two-argument constructor derives that length from the rule, while the three-argument one and
 * setLength take it as given.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.repo.ChunkRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;

/**
 * @Description 分片的配置
 */
public class ChunkConfig {

    // 分片规则
    private ChunkRule chunkRule;

    // 知识来源类型
    private RepoSourceType repoSourceType;

    // 分片的内容长度
    private int length;

    /**
     * Leaves length 0 and both enums null until the setters are called.
     */
    public ChunkConfig() {

    }

    /**
     * Stores length as passed, without comparing it to the rule's max size.
     */
    public ChunkConfig(ChunkRule chunkRule, RepoSourceType repoSourceType, int length) {
        this.chunkRule = chunkRule;
        this.repoSourceType = repoSourceType;
        this.length = length;
    }

    /**
     * Length comes from chunkRule.getMaxSize(), so a rule whose max size is 500 gives length 500;
     * a null chunkRule throws NullPointerException here.
     */
    public ChunkConfig(ChunkRule chunkRule, RepoSourceType repoSourceType) {
        this.chunkRule = chunkRule;
        this.repoSourceType = repoSourceType;
        this.length = chunkRule.getMaxSize();
    }

    public ChunkRule getChunkRule() {
        return chunkRule;
    }

    public void setChunkRule(ChunkRule chunkRule) {
        this.chunkRule = chunkRule;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public RepoSourceType getRepoSourceType() {
        return repoSourceType;
    }

    public void setRepoSourceType(RepoSourceType repoSourceType) {
        this.repoSourceType = repoSourceType;
    }
}
