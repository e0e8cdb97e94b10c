/*
 * Supplies the collection settings for chunks embedded with LLM.AZURE_EMBEDDING_ADA_002, while
 * MilvusBaseDao does the storage, indexing and search and calls these methods to shape the schema
 * and pick the target collection.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AzureMilvusDao extends MilvusBaseDao<Chunk> {
    private static Log log = LogFactory.getLog(AzureMilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).getDimension();
    }

    @Override
    public String getCollectionName() {
        // Each account and model pair gets its own collection, named M_<accountId>_<model number>;
        // account 1001 with number 3 gives M_1001_3.
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.AZURE_EMBEDDING_ADA_002.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk aure 1536 dimension vector. ";
    }
}
