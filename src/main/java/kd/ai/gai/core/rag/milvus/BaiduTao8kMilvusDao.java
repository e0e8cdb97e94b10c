/*
 * Supplies the collection settings for chunks embedded with LLM.BAIDU_EMBEDDING_TAO_8K. All
 * insert, search and delete logic is inherited from MilvusBaseDao, which reads the dimension and
 * name from here.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaiduTao8kMilvusDao extends MilvusBaseDao<Chunk> {
    private static Log log = LogFactory.getLog(BaiduTao8kMilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_TAO_8K).getDimension();
    }

    @Override
    public String getCollectionName() {
        // The collection is per account and per model, named M_<accountId>_<model number>; account
        // 1001 with number 3 gives M_1001_3.
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.BAIDU_EMBEDDING_TAO_8K.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk baidu tao-8k 1024 dimension vector. ";
    }
}
