/*
 * Chooses the parser that turns a repository file into chunks, based on the chunk strategy and the
 * source type in a ChunkConfig. Fixed-length chunking picks a parser per source type, customized
 * chunking always uses the one text parser, and any other strategy is rejected. Each parser is
 * created once in a lazily loaded holder, and that same instance is returned to every caller.
 */
package kd.ai.gai.core.rag.parser;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChunkConfig;
import kd.ai.gai.core.enuz.repo.ChunkRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.bos.exception.KDBizException;

/**
 * 文件分段服务工厂
 */
public class FileParserFactory {

    private FileParserFactory() {

    }

    public static AbstractParser getService(ChunkConfig chunkConfig) {

        ChunkRule.ChunkStrategy splitType = chunkConfig.getChunkRule().getChunkStrategy();
        RepoSourceType repoSourceType = chunkConfig.getRepoSourceType();
        if (ChunkRule.ChunkStrategy.BASE_FIXED_LENGTH == splitType) {
            // Returns null, not an exception, for a source type that is not one of the five put
            // below.
            return Holder.SPLIT_SERVICE_lENGTH_MAP.get(repoSourceType);
        } else if (ChunkRule.ChunkStrategy.CUSTOMIZE == splitType) {
            // The source type is ignored on this path, because the map has a single key.
            return Holder.SPLIT_SERVICE_CUSTOMIZE_MAP.get(splitType);
        }
        throw new KDBizException("不支持的文件解析类型");
    }

    /*
     * 以静态内部类的方式去实现线程安全的单例，可以实现懒加载,同时通过类装载的机制来保证其初始化的时候只有一个线程。
     * 线程安全 延迟加载 效率高
     */
    private static class Holder {
        private static final Map<RepoSourceType, AbstractParser> SPLIT_SERVICE_lENGTH_MAP = new EnumMap<>(RepoSourceType.class);
        private static final Map<ChunkRule.ChunkStrategy, AbstractParser> SPLIT_SERVICE_CUSTOMIZE_MAP;
        static {
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_TEXT, new TextSimpleBaseParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_PDF, new PdfBaseParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_PDF_NON_ANALYSIS,new PdfNonAnalysisParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.QA_COMMUNITY,new JsonCommunityBaseParser());
            SPLIT_SERVICE_lENGTH_MAP.put(RepoSourceType.GEN_CODE,new JsonKdCodeBaseParser());

            SPLIT_SERVICE_CUSTOMIZE_MAP = new EnumMap<>(ChunkRule.ChunkStrategy.class);
            SPLIT_SERVICE_CUSTOMIZE_MAP.put(ChunkRule.ChunkStrategy.CUSTOMIZE, new TextCustomizeChunkParser());
        }
    }
}
