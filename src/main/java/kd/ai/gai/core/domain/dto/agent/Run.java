/*
 * Holds the state of one run as a mutable bean with no logic. It keeps ids tying the run to a
 * session and two messages, a status and error fields, lifecycle timestamps, token counts and the
 * ids of the resources it used. Nothing is validated or kept in step, so any field may be null,
 * and a status can be set without the matching timestamp. The five Date fields carry a fastjson
 * format, so they travel as text in that pattern rather than as numbers.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class Run {
    private Long runId;
    private Long sessionId;
    private Long messageId;
    private Long assistantMessageId;
    /**
     * Status is a free string; this class accepts any value, including null.
     */
    private String runStatus;
    private String errorMsgTag;
    private String errorCode;
    /**
     * java.util.Date keeps only milliseconds, so the six fractional digits in this pattern add no
     * finer precision than the Date itself holds; every timestamp in this class uses the same
     * pattern.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date expiredAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date startedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date cancelledAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date failedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date completedAt;

    private String llm;
    /**
     * Token counts are Integer rather than int, so null can mean a count was never recorded, as
     * distinct from zero.
     */
    private Integer completionTokens;
    private Integer promptTokens;
    /**
     * Each group of resource ids is held as one String, not a list; any joining or splitting is
     * done by callers.
     */
    private String toolIds;
    private String promptIds;
    private String processIds;
    private String fileIds;

    /**
     * Stored as an opaque string; no structure is imposed here.
     */
    private String metadataTag;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getAssistantMessageId() {
        return assistantMessageId;
    }

    public void setAssistantMessageId(Long assistantMessageId) {
        this.assistantMessageId = assistantMessageId;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public String getErrorMsgTag() {
        return errorMsgTag;
    }

    public void setErrorMsgTag(String errorMsgTag) {
        this.errorMsgTag = errorMsgTag;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Date getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(Date expiredAt) {
        this.expiredAt = expiredAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getCancelledAt() {
        return cancelledAt;
    }

    public void setCancelledAt(Date cancelledAt) {
        this.cancelledAt = cancelledAt;
    }

    public Date getFailedAt() {
        return failedAt;
    }

    public void setFailedAt(Date failedAt) {
        this.failedAt = failedAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public Integer getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Integer completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Integer promptTokens) {
        this.promptTokens = promptTokens;
    }

    public String getToolIds() {
        return toolIds;
    }

    public void setToolIds(String toolIds) {
        this.toolIds = toolIds;
    }

    public String getPromptIds() {
        return promptIds;
    }

    public void setPromptIds(String promptIds) {
        this.promptIds = promptIds;
    }

    public String getProcessIds() {
        return processIds;
    }

    public void setProcessIds(String processIds) {
        this.processIds = processIds;
    }

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    public String getMetadataTag() {
        return metadataTag;

    }

    public void setMetadataTag(String metadataTag) {
        this.metadataTag = metadataTag;
    }

}
