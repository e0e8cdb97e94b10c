/*
 * Holds one step of a run as a mutable bean with no logic: its own id, the run and message it
 * belongs to, a type and status, error fields, lifecycle and audit timestamps, and token counts
 * for that step. The message is kept both as an id and as a full object, and the setters never
 * sync the two, so callers must keep them consistent if both are used. Every Date field carries
 * the same fastjson text format.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class RunStep {

    private Long runStepId;

    private Long runId;
    /**
     * messageId and message are independent fields: setting one leaves the other unchanged, so a
     * step can hold an id with a null message.
     */
    private Long messageId;

    private Message message;

    /**
     * type and stepStatus are free strings; no allowed set of values is enforced here.
     */
    private String type;
    private String stepStatus;
    private String stepDetailsTag;
    private String stepErrorMsgTag;
    private String stepErrorCode;
    /**
     * java.util.Date has only millisecond precision, so the six-digit fraction carries no finer
     * detail; the create and modify times below use the same pattern as the lifecycle times.
     */
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepExpiredAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepStartedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepCancelledAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepFailedAt;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepCompletedAt;
    /**
     * Per-step token counts are Integer, so null means not recorded rather than zero; nothing here
     * sums them into the run's totals.
     */
    private Integer stepPromptTokens;
    private Integer stepCompletionTokens;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepCreateTime;
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date stepModifyTime;


    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getStepDetailsTag() {
        return stepDetailsTag;
    }

    public void setStepDetailsTag(String stepDetailsTag) {
        this.stepDetailsTag = stepDetailsTag;
    }

    public String getStepErrorMsgTag() {
        return stepErrorMsgTag;
    }

    public void setStepErrorMsgTag(String stepErrorMsgTag) {
        this.stepErrorMsgTag = stepErrorMsgTag;
    }

    public String getStepErrorCode() {
        return stepErrorCode;
    }

    public void setStepErrorCode(String stepErrorCode) {
        this.stepErrorCode = stepErrorCode;
    }

    public Date getStepExpiredAt() {
        return stepExpiredAt;
    }

    public void setStepExpiredAt(Date stepExpiredAt) {
        this.stepExpiredAt = stepExpiredAt;
    }

    public Date getStepStartedAt() {
        return stepStartedAt;
    }

    public void setStepStartedAt(Date stepStartedAt) {
        this.stepStartedAt = stepStartedAt;
    }

    public Date getStepCancelledAt() {
        return stepCancelledAt;
    }

    public void setStepCancelledAt(Date stepCancelledAt) {
        this.stepCancelledAt = stepCancelledAt;
    }

    public Date getStepFailedAt() {
        return stepFailedAt;
    }

    public void setStepFailedAt(Date stepFailedAt) {
        this.stepFailedAt = stepFailedAt;
    }

    public Date getStepCompletedAt() {
        return stepCompletedAt;
    }

    public void setStepCompletedAt(Date stepCompletedAt) {
        this.stepCompletedAt = stepCompletedAt;
    }

    public Integer getStepPromptTokens() {
        return stepPromptTokens;
    }

    public void setStepPromptTokens(Integer stepPromptTokens) {
        this.stepPromptTokens = stepPromptTokens;
    }

    public Integer getStepCompletionTokens() {
        return stepCompletionTokens;
    }

    public void setStepCompletionTokens(Integer stepCompletionTokens) {
        this.stepCompletionTokens = stepCompletionTokens;
    }

    public Date getStepCreateTime() {
        return stepCreateTime;
    }

    public void setStepCreateTime(Date stepCreateTime) {
        this.stepCreateTime = stepCreateTime;
    }

    public Date getStepModifyTime() {
        return stepModifyTime;
    }

    public void setStepModifyTime(Date stepModifyTime) {
        this.stepModifyTime = stepModifyTime;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
