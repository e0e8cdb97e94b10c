package kd.ai.gai.core.rag.embedding;

import kd.ai.gai.core.enuz.EmbeddingModel;

/**
 * 知识文件Embedding执行服务工厂
 */
public class EmbeddingExeServiceFactory {

    private EmbeddingExeServiceFactory() {
    }

    /**
     * A new service per call; batch or single sending is read from the model when it runs.
     */
    public static EmbeddingExeService getService(EmbeddingModel model) {
        return new EmbeddingExeService(model);
    }
}
