/*
 * Supplies the collection settings for chunks embedded with LLM.BAIDU_EMBEDDING_V1. MilvusBaseDao
 * builds the schema from getDimension and sends every request to getCollectionName.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaiduV1MilvusDao extends MilvusBaseDao<Chunk> {
    private static Log log = LogFactory.getLog(BaiduV1MilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_V1).getDimension();
    }

    @Override
    public String getCollectionName() {
        // Built from the current request's account id and the model number, so account 1001 with
        // number 3 maps to M_1001_3, and other accounts or models get other collections.
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.BAIDU_EMBEDDING_V1.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;

    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk baidu 384 dimension vector. ";
    }

}
