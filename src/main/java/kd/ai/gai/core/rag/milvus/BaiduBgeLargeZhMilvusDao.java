/*
 * Supplies the collection settings for chunks embedded with LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, and
 * MilvusBaseDao does the storage and search. The dimension comes from that model's embedding
 * executor, so the vector field fits its output.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaiduBgeLargeZhMilvusDao extends MilvusBaseDao<Chunk> {
    private static Log log = LogFactory.getLog(BaiduBgeLargeZhMilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH).getDimension();
    }

    @Override
    public String getCollectionName() {
        // The name joins the request's account id and the model number, giving each account and
        // model pair its own collection; account 1001 with number 3 gives M_1001_3.
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk baidu bage-large-zh 1024 dimension vector. ";
    }
}
