package kd.ai.gai.core.rag;

import kd.ai.gai.core.domain.dto.Chunk;

/**
 * 自定义分块文件中的一行：{"businessId", "title", "url", "source", "chunk"}
 */
public class CustomChunk extends Chunk {
}
