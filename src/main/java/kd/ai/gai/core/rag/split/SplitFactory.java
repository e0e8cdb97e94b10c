/*
 * Maps each SpliteType to one shared splitter instance. Only SENTENCE is registered, so getSplit
 * throws KDBizException for every other type. The nested Holder class fills the map on first use
 * through class initialization.
 */
package kd.ai.gai.core.rag.split;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.repo.SpliteType;
import kd.bos.exception.KDBizException;

/**
 * 切割件工厂类，便于管理
 */
public class SplitFactory {

    private static class Holder {

        private static final Map<SpliteType, AbstractSplitter> SPLIT_SERVICES = new EnumMap<>(SpliteType.class);

        static {
            SPLIT_SERVICES.put(SpliteType.SENTENCE, new SentenceSplitter());
        }

        private Holder() {
        }
    }

    public static AbstractSplitter getSplit(SpliteType spliteType) {
        AbstractSplitter splitServices = Holder.SPLIT_SERVICES.get(spliteType);
        if (splitServices != null) {
            return splitServices;
        } else {
            throw new KDBizException("不支持的切割类型");
        }
    }

}
