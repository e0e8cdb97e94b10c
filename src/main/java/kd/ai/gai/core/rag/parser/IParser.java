/*
 * Single-method contract for parsers; opreate returns a boolean and may throw IOException.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;

import kd.ai.gai.core.rag.chunk.ChunkInput;

/**
 * 按文件类型把文件内容解析为切片，写入切片表。
 */
public interface IParser {

    boolean opreate(ChunkInput chunkInput) throws IOException;
}
