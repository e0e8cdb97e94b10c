package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 提示词测试（playground）的大模型回调消息
 */
public class PromptTestCallbackMessage extends LLMParsedMessage {

}
