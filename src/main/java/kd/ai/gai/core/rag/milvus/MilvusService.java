/*
 * Maps each supported embedding model to a Milvus DAO and hands that DAO out on request. The DAOs
 * live in a nested holder. Its static initializer builds all six DAOs and calls init() on each the
 * first time getExecutor reaches it, so that first call carries the setup cost and later calls are
 * plain map reads. destroy closes the shared client from MilvusClientFactory and leaves the cached
 * DAOs in the map.
 */
package kd.ai.gai.core.rag.milvus;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MilvusService {

    private static Log LOGGER = LogFactory.getLog(MilvusService.class);


    private MilvusService(){

    }

    /**
     * Looks up the DAO for the given model. A model with no entry ends in a KDBizException, and so
     * does null, because EnumMap.get returns null for it.
     */
    public static MilvusBaseDao getExecutor(LLM llm){

        LOGGER.info("get milvus getExecutor");

        MilvusBaseDao milvusDao =  Holder.MILVUS_DAO_MAP.get(llm);
        if(milvusDao != null){
            return milvusDao;
        }

        throw new KDBizException("不支持的Embdedding模型");


    }

    public static void destroy(){
        // 关闭客户端
        MilvusClientFactory.getClient().close();
    }
     /**
     * 以静态内部类的方式去实现线程安全的单例，可以实现懒加载,同时通过类装载的机制来保证其初始化的时候只有一个线程。
     * 线程安全   延迟加载  效率高
      */
    private static class Holder {
        /**
         * Written only inside the static block below and read afterwards; class initialization
         * makes the filled map visible to every thread that reaches it.
         */
        private static final Map<LLM,MilvusBaseDao> MILVUS_DAO_MAP = new EnumMap<>(LLM.class);
        static {
            // If any init() here throws, class initialization fails with
            // ExceptionInInitializerError, and every later getExecutor call gets
            // NoClassDefFoundError instead of a DAO.
            LOGGER.info("milvus azureMilvusDao init start");
            AzureMilvusDao azureMilvusDao =new AzureMilvusDao();
            azureMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.AZURE_EMBEDDING_ADA_002,azureMilvusDao);
            LOGGER.info("milvus azureMilvusDao init end");

            AzureNewMilvusDao azureNewMilvusDao = new AzureNewMilvusDao();
            azureNewMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.AZURE_EMBEDDING_ADA_002_BATCH, azureNewMilvusDao);

            LOGGER.info("milvus baiduMilvusDao init start");
            BaiduV1MilvusDao baiduV1MilvusDao=new BaiduV1MilvusDao();
            baiduV1MilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_V1,baiduV1MilvusDao);
            LOGGER.info("milvus baiduMilvusDao init end");

            LOGGER.info("milvus kingdeeMilvusDao init start");
            KingdeeMilvusDao kingdeeMilvusDao=new KingdeeMilvusDao();
            kingdeeMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.KINGDEE_EMBEDDING,kingdeeMilvusDao);
            LOGGER.info("milvus kingdeeMilvusDao init end");

            LOGGER.info("milvus baiduTao8k init start");
            BaiduTao8kMilvusDao baiduTao8k = new BaiduTao8kMilvusDao();
             baiduTao8k.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_TAO_8K,baiduTao8k);
            LOGGER.info("milvus baiduTao8k init end");

            LOGGER.info("milvus baiduBeglargeZh init start");
            BaiduBgeLargeZhMilvusDao baiduBeglargeZh = new BaiduBgeLargeZhMilvusDao();
             baiduBeglargeZh.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,baiduBeglargeZh);
            LOGGER.info("milvus baiduBeglargeZh init end");

        }
    }

}
