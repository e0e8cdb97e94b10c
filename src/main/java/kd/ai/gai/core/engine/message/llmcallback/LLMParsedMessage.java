/*
 * Parsed result of one LLM call, sent back to the flow position it inherits from
 * ActionCallbackMessage. It holds the task id and error code and text, the streaming state (stream
 * flag, fragment sequence number, end marker), the model's text, an optional map of output
 * variables parsed from that text, and knowledge-base citations. ChatCallbackMessage,
 * MserviceLLMCallbackMessage and PromptTestCallbackMessage extend it.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * 解析后的大模型结果。只有子类会被分发，子类决定由哪个处理器接收。
 */
public class LLMParsedMessage extends ActionCallbackMessage {

    private String taskId;

    /**
     * Held as a String, unlike the ErrorCode type that Result and FlowErrorMessage use.
     */
    private String errCode;

    private String errMsg;

    // 流式片段的序号
    private int seqNo;

    /**
     * With stream set, one answer arrives as several messages ordered by seqNo, and end marks the
     * last of them.
     */
    private boolean stream;

    // 是否最后一条
    private boolean end;

    // 模型输出的文本
    private String llmValue;

    // 是否把输出解析为 JSON 输出变量
    private boolean parseOutput;

    // 解析出的输出变量
    private Map<String, String> jsonValue;

    // 知识库引用
    private List<KnowledgeCitationData> citationInfos;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }

    public Map<String, String> getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(Map<String, String> jsonValue) {
        this.jsonValue = jsonValue;
    }

    public List<KnowledgeCitationData> getCitationInfos() {
        return citationInfos;
    }

    public void setCitationInfos(List<KnowledgeCitationData> citationInfos) {
        this.citationInfos = citationInfos;
    }
}
