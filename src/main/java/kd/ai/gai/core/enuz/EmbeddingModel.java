/*
 * Pairs each embedding LLM with how it is called: batchSize is the number of inputs per call, and
 * batch tells whether batched calls are used. parse finds the entry for a given LLM by identity
 * and returns null for any LLM not listed, such as the chat models.
 */
package kd.ai.gai.core.enuz;

/**
 * <p>
 * embedding 模型支持批量和单次 ，这里针对模型做配置，以应对后续可能多模型切换
 * </p>
 *
 */
public enum EmbeddingModel {
    /**
     * Single-call entries have batchSize 1 and batch false; the batched entries take from 4 to 20
     * inputs per call.
     */
    AZURE_EMBEDDING_ADA_002_SINGLE(LLM.AZURE_EMBEDDING_ADA_002, 1, false),
    BAIDU_EMBEDDING_V1_BATCH(LLM.BAIDU_EMBEDDING_V1,10,true),
    AZURE_EMBEDDING_ADA_002_NEW_BATCH(LLM.AZURE_EMBEDDING_ADA_002_BATCH,20,true),
    KINGDEE_EMBEDDING_BATCH(LLM.KINGDEE_EMBEDDING,4,true),
    BAIDU_EMBEDDING_BGE_LARGE_ZH_BATCH(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,10,true),
    BAIDU_EMBEDDING_TAO_8K_BATCH(LLM.BAIDU_EMBEDDING_TAO_8K,1,false);

    LLM llm;
    int batchSize;
    boolean batch;

    EmbeddingModel(LLM llm, int batchSize, boolean batch) {
        this.llm = llm;
        this.batchSize = batchSize;
        this.batch = batch;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public static EmbeddingModel parse(LLM llm) {
        for (EmbeddingModel embedding : EmbeddingModel.values()) {
            if (embedding.getLlm() == llm) {
                return embedding;
            }
        }
        return null;
    }

}
