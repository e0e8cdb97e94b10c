package kd.ai.gai.core.engine.message.llmcallback;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * 交给 LLMHandler 的一条大模型结果。parsedResult 为真时 llmValue 已是解析后的文本，不再解析 result。
 */
public class LLMRawMessage extends ActionCallbackMessage {

    // 大模型任务id
    private String id;

    // "stopped" 表示任务已停止
    private String status;

    // 模型返回的原始内容
    private String result;

    private String errCode;

    private String errMsg;

    private boolean stream;

    // 流式片段的序号
    private int streamSeqNO;

    // llmValue 是否已解析
    private boolean parsedResult;

    private String llmValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
    }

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
