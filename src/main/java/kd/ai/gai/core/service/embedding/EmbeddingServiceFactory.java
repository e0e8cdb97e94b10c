/*
 * Maps each supported embedding model to one shared service instance, built with that model's
 * vector length. The Holder class fills the map only when getExecutor first touches it, and the
 * JVM's class initialisation makes the filled map visible to all threads. Every caller for a model
 * gets the same instance.
 */
package kd.ai.gai.core.service.embedding;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EmbeddingServiceFactory {

    private static class Holder {
        /**
         * EnumMap keyed by model; it is written only in the static block and only read afterwards.
         */
        private static final Map<LLM, EmbeddingService> map = new EnumMap<>(LLM.class);

        static {
            map.put(LLM.AZURE_EMBEDDING_ADA_002,
                    new AzureEmbeddingAda002Service(LLM.AZURE_EMBEDDING_ADA_002, 1536));
            map.put(LLM.AZURE_EMBEDDING_ADA_002_BATCH,
                    new AzureEmbeddingAda002NewService(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1536));
            map.put(LLM.KINGDEE_EMBEDDING,
                    new KingdeeEmbeddingService(LLM.KINGDEE_EMBEDDING, 768));
            map.put(LLM.BAIDU_EMBEDDING_V1,
                    new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_V1, 384));
            map.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,
                    new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1024));
            map.put(LLM.BAIDU_EMBEDDING_TAO_8K,
                    new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_TAO_8K, 1024));

        }
    }

    private static final Log logger = LogFactory.getLog(EmbeddingServiceFactory.class);

    public static EmbeddingService getExecutor(LLM llm) {
        EmbeddingService embeddingService = Holder.map.get(llm);

        if (null != embeddingService) {
            return embeddingService;
        }
        // Also reached for a null model, because EnumMap.get(null) returns null.
        throw new KDBizException("不支持的Embedding模型");
    }
}
