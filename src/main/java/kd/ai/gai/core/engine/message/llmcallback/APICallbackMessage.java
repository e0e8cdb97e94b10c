package kd.ai.gai.core.engine.message.llmcallback;

/**
 * LLM 调用过程中的 API 回调消息
 */
public class APICallbackMessage extends LLMParsedMessage {

}
