/*
 * Carries everything one chunking job needs: the repository and file IDs, the file's location and
 * type, and the repository's chunk config, which decides how the file is split. preExecute
 * requires a positive file ID, a non-empty path, a non-null config and a supported file type.
 */
package kd.ai.gai.core.rag.chunk;

import kd.ai.gai.core.domain.dto.ChunkConfig;

/**
 * @Description: 文件切片输入
 */
public class ChunkInput {
    /**
     * 知识库ID
     */
    private long repositoryId;

    /**
     * 文件ID
     */
    private long fileId;

    /**
     * 文件地址
     */
    private String filePath;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 文件所属知识库分块配置， 影响切分方式
     */
    private ChunkConfig chunkConfig;

    /**
     * Leaves every field at its default, so the setters must fill the fields before the input
     * passes validation.
     */
    public ChunkInput() {
    }

    /**
     * Sets all five fields at once; no values are checked here.
     */
    public ChunkInput(long repositoryId, long fileId, String filePath, String fileType, ChunkConfig chunkConfig) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileType = fileType;
        this.chunkConfig = chunkConfig;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ChunkConfig getChunkConfig() {
        return chunkConfig;
    }

    public void setChunkConfig(ChunkConfig chunkConfig) {
        this.chunkConfig = chunkConfig;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
