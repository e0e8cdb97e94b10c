package kd.ai.gai.core.rag.parser;

/**
 * 解析内容到chunk表
 */
public abstract class AbstractParser implements IParser {

}
