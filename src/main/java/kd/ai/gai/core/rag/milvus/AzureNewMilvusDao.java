/*
 * Milvus DAO for the batch ADA embedding model. Its vector dimension and its collection name are
 * both derived from LLM.AZURE_EMBEDDING_ADA_002_BATCH, and it extends MilvusBaseDao for chunks.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stores chunk vectors for LLM.AZURE_EMBEDDING_ADA_002_BATCH, in its own collection beside the
 * single-call ADA model's.
 */
public class AzureNewMilvusDao extends MilvusBaseDao<Chunk> {
    private static Log log = LogFactory.getLog(AzureNewMilvusDao.class);

    @Override
    public int getDimension() {
        // Asks the embedding executor for this model, so the dimension follows whatever that
        // executor reports.
        return EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002_BATCH).getDimension();
    }

    @Override
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        // One collection per account and model: account A and model number N give M_A_N. The name
        // is rebuilt from the current request context on every call.
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.AZURE_EMBEDDING_ADA_002_BATCH.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk azure new 1536 dimension vector. ";
    }
}
