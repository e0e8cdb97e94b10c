/*
 * Two document chunking strategies; fromString wraps valueOf, so names must match exactly.
 */
package kd.ai.gai.core.enuz;

/**
 * <p>
 * 文档切片策略
 * </p>
 *
 */
public enum CHUNK_TYPE {
    SPLIT_WITH_LENGTH,

    SPLIT_WITH_TOKEN;

    public static CHUNK_TYPE fromString(String chunkType) {
        return CHUNK_TYPE.valueOf(chunkType);
    }

}
