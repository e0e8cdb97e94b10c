/*
 * Holds the settings for splitting one file into chunks. It names the repository and the file, the
 * order number given to the first chunk and the maximum length of a chunk.
 */
package kd.ai.gai.core.rag;

/**
 * @Description: 文件分片配置
 */
public class SplitConfig {

    // 知识库ID
    long repositoryId;

    // 文件ID
    long fileId;

    // 分片起始位置
    int startChunkOrder = 1;

    // 最大长度约束
    int maxChunkLen;

    /**
     * Every field is taken from the arguments, including the start order, which replaces its
     * declared initial value of 1.
     */
    public SplitConfig(long repositoryId, long fileId, int startChunkOrder, int maxChunkLen) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.startChunkOrder = startChunkOrder;
        this.maxChunkLen = maxChunkLen;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getMaxChunkLen() {
        return maxChunkLen;
    }

    public void setMaxChunkLen(int maxChunkLen) {
        this.maxChunkLen = maxChunkLen;
    }

    public int getStartChunkOrder() {
        return startChunkOrder;
    }

    public void setStartChunkOrder(int startChunkOrder) {
        this.startChunkOrder = startChunkOrder;
    }
}
