/*
 * Maps each pair of an embedding model and a splitting strategy to a maximum chunk size. The
 * nested ChunkStrategy enum names each strategy with a short string. A caller can turn that string
 * into a strategy with ChunkStrategy.parse, then pass it with an LLM to ChunkRule.parse to get the
 * rule and its size.
 */
package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

public enum ChunkRule {



    /**
     *  AZURE_002 分行
     */
    AZURE_002_BASE_SPLIT(LLM.AZURE_EMBEDDING_ADA_002,400,ChunkStrategy.BASE_FIXED_LENGTH),

    /**
    *  AZURE_002 分行新版本
    */
    AZURE_002NEW_BASE_SPLIT(LLM.AZURE_EMBEDDING_ADA_002_BATCH,400,ChunkStrategy.BASE_FIXED_LENGTH),

    /**
     * 百度  行分
     */
    BAIDU_BASE_SPLIT(LLM.BAIDU_EMBEDDING_V1,384,ChunkStrategy.BASE_FIXED_LENGTH),
    /**
     * 百度
     */
    BAIDU_BGE_LARGE_ZH_BASE_SPLIT(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,512,ChunkStrategy.BASE_FIXED_LENGTH),
    /**
     * 百度
     */
    BAIDU_TAO_8K_BASE_SPLIT(LLM.BAIDU_EMBEDDING_TAO_8K,512,ChunkStrategy.BASE_FIXED_LENGTH),
    KINGDEE_BASE_SPLIT(LLM.KINGDEE_EMBEDDING,400,ChunkStrategy.BASE_FIXED_LENGTH),



    /**
     * 自定义
     */
    AZURE_002_CUSTOMIZE(LLM.AZURE_EMBEDDING_ADA_002,2000,ChunkStrategy.CUSTOMIZE),
    /**
     * 自定义新的
     */
    AZURE_002NEW_CUSTOMIZE(LLM.AZURE_EMBEDDING_ADA_002_BATCH,2000,ChunkStrategy.CUSTOMIZE),
    /**
     * 自定义
     */
    BAIDU_CUSTOMIZE(LLM.BAIDU_EMBEDDING_V1,350,ChunkStrategy.CUSTOMIZE),
    BAIDU_BGE_LARGE_ZH_CUSTOMIZE(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,512,ChunkStrategy.CUSTOMIZE),
    BAIDU_TAO_8K_CUSTOMIZE(LLM.BAIDU_EMBEDDING_TAO_8K,2000,ChunkStrategy.CUSTOMIZE),
    KINGDEE_CUSTOMIZE(LLM.KINGDEE_EMBEDDING,350,ChunkStrategy.CUSTOMIZE);




    private LLM llm;
    /**
     * Size limit for chunks under this rule: the base constants use 384 to 512, and the custom
     * ones use 350 to 2000.
     */
    private int maxSize;

    private ChunkStrategy chunkStrategy;



    ChunkRule(LLM llm, int maxSize, ChunkStrategy chunkStrategy){
        this.llm=llm;
        this.maxSize=maxSize;
        this.chunkStrategy=chunkStrategy;
    }

    public ChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(ChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Enum constants are single shared instances, so this setter and the other setters change the
     * value every caller sees for the rest of the run.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Returns the first constant whose model and strategy both match by identity, or null when
     * none does. For example, (BAIDU_EMBEDDING_V1, CUSTOMIZE) yields BAIDU_CUSTOMIZE with size
     * 350, and each pair appears only once among the constants.
     */
    public static ChunkRule parse(LLM llm, ChunkStrategy type){
        for(ChunkRule cr :ChunkRule.values()){
            if(cr.llm==llm&&cr.chunkStrategy==type){
                return cr;
            }
        }
        return null;
    }


    /**
     * 拆分策略
     */
    public enum  ChunkStrategy{
        BASE_FIXED_LENGTH("base"),
        CUSTOMIZE("customize");

        private String strategy;
        ChunkStrategy(String strategy){
            this.strategy=strategy;
        }

        public String getStrategy() {
            return strategy;
        }

        /**
         * The match on the stored string is case-sensitive, so "base" gives BASE_FIXED_LENGTH
         * while "Base" or null gives null.
         */
        public static ChunkStrategy parse(String strategy){
            for(ChunkStrategy cs:ChunkStrategy.values()){
                if(cs.strategy.equals(strategy)){
                    return cs;
                }
            }
            return null;
        }


    }

}
