/*
 * Pairs a repository's chunk-splitting rule with the kind of source its content comes from. Both
 * are set together in the constructor and may later be replaced individually through setters.
 */
package kd.ai.gai.core.rag;

import kd.ai.gai.core.enuz.repo.ChunkRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;

public class RepoConfig {

    // 分割规则
    private ChunkRule splitRule;

    private RepoSourceType repoSourceType;

    public RepoConfig(ChunkRule splitRule,
                      RepoSourceType repoSourceType) {
        this.splitRule = splitRule;
        this.repoSourceType = repoSourceType;
    }

    public ChunkRule getSplitRule() {
        return splitRule;
    }

    public void setSplitRule(ChunkRule splitRule) {
        this.splitRule = splitRule;
    }

    public RepoSourceType getRepoSourceType() {
        return repoSourceType;
    }

    public void setRepoSourceType(RepoSourceType repoSourceType) {
        this.repoSourceType = repoSourceType;
    }
}
