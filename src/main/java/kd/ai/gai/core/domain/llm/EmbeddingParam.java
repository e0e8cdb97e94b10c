/*
 * Pairs a repository id with a file id as primitive longs, so neither can be null; both are set in
 * the only constructor and can be changed later by setters.
 */
package kd.ai.gai.core.domain.llm;

public class EmbeddingParam {
    private long repoId;
    private long fileId;

    public EmbeddingParam(long repoId, long fileId) {
        this.repoId = repoId;
        this.fileId = fileId;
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
}
