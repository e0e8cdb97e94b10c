package kd.ai.gai.core.rag.chunk;

/**
 * @Description: 知识库分块处理器
 *
 */
public interface IChunk {
    /**
     * 执行前检查、初始化部分数据
     *
     * @param chunkInput
     * @return
     */
    boolean preExecute(ChunkInput chunkInput);

    /**
     * 执行核心方法
     *
     * @param chunkInput
     */
    void execute(ChunkInput chunkInput);

    /**
     * 执行后数据回-置
     *
     * @param chunkInput
     */
    void postExecute(ChunkInput chunkInput);
}
