/*
 * Carries one reply message from the language model back to an API caller. It pairs the generated
 * text and its reference data with an error code and message, a sequence number, and flags for
 * streaming and completion. It holds no logic: values go in through the all-arguments constructor
 * or the setters and come out through the getters unchecked, so any string may be null and the
 * number may be zero.
 */
package kd.ai.gai.core.engine;

public class APILLMData {
    /**
     * 任务ID
     */
    private String taskId;
    /**
     * 异常编号
     */
    private String errCode;
    /**
     * 错误信息
     */
    private String errMsg;
    /**
     * 消息序号
     */
    private long seqNo;
    /**
     * 是否流调
     */
    private boolean isStream;
    /**
     * 消息是否结束
     */
    private boolean isEnd;
    /**
     * 回复大模型生成的内容
     */
    private String llmValue;

    /**
     * 根据知识库生成的回复的补充数据
     */
    private String referenceInfos;

    /**
     * Leaves every field at its Java default: null strings, seqNo 0, and both flags false.
     */
    public APILLMData() {

    }

    /**
     * Five of the eight arguments are Strings, so swapping errCode, errMsg, llmValue or
     * referenceInfos still compiles; call sites must keep this order.
     */
    public APILLMData(String taskId, String errCode, String errMsg, long seqNo, boolean isStream, boolean isEnd, String llmValue, String referenceInfos) {
        this.taskId = taskId;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.seqNo = seqNo;
        this.isStream = isStream;
        this.isEnd = isEnd;
        this.llmValue = llmValue;
        this.referenceInfos = referenceInfos;
    }

    public String getReferenceInfos() {
        return referenceInfos;
    }

    public void setReferenceInfos(String referenceInfos) {
        this.referenceInfos = referenceInfos;
    }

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

    public long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    /**
     * Under JavaBean naming, isStream() with setStream() and isEnd() with setEnd() describe
     * boolean properties called "stream" and "end", not "isStream" and "isEnd".
     */
    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }
}
