package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 交给 LLMHandler 的一条大模型结果：与 LLMSplitMessage 同样的字段，另有 parsedResult 为真时 llmValue 已是解析后的文本，不再解析 result。
 */
public class LLMRawMessage extends LLMSplitMessage {

    // llmValue 是否已解析
    private boolean parsedResult;

    private String llmValue;

    public boolean isParsedResult() {
        return parsedResult;
    }

    public void setParsedResult(boolean parsedResult) {
        this.parsedResult = parsedResult;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }
}
