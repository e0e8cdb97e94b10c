/*
 * Request model shared by step and event logs. It carries the ids that place a log in a session
 * and a trace, the user, cloud and app, the model name, GPT task ids, tags, metadata and token
 * count. The ApiParam annotations describe each field to the OpenAPI layer, and stepType is the
 * only one marked as required. EventLog and StepLog extend it, and its getters and setters copy
 * values without checks.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BaseLog {

    /**
     * Unlike sessionId, this string id has no ApiParam annotation, and both ids can be set on the
     * same log.
     */
    private String chatSessionId;

    @ApiParam(value = "session会话id", example = "0", required = false)
    private Long sessionId;

    @ApiParam(value = "追踪ID", example = "0", required = false)
    private Long traceId;

    @ApiParam(value = "用户ID", example = "1726852733228639232", required = false)
    private Long userId;

    @ApiParam(value = "业务云ID", example = "ai", required = false)
    private String cloudId;

    @ApiParam(value = "业务应用", example = "gai", required = false)
    private String appId;

    /**
     * Holds a step type code; Constant.StepType.getStepTypeName turns known codes into labels and
     * passes others through unchanged.
     */
    @ApiParam(value = "步骤类型,如vector-retrieval，embedding，generation等", example = "embedding", required = true)
    private String stepType;

    @ApiParam(value = "模型名", example = "KINGDEE_FINANCE_GPT", required = false)
    private String modelName;

    @ApiParam(value = "GPT任务id", example = "0", required = false)
    private Long gptProcessId;

    @ApiParam(value = "GPT任务的流程节点id", example = "0", required = false)
    private Long gptProcessNodeId;

    /**
     * tags and metadata are free strings; no format is checked here.
     */
    @ApiParam(value = "标签", example = "", required = false)
    private String tags;

    @ApiParam(value = "元数据", example = "", required = false)
    private String metadata;

    /**
     * Integer rather than int, so an unset count stays null instead of 0.
     */
    @ApiParam(value = "token数", example = "0", required = false)
    private Integer totalToken;

    /**
     * Has no ApiParam annotation, unlike most other fields here.
     */
    private Date createTime;

    public BaseLog() {
    }

    /**
     * Sets only the five identity fields; stepType, though marked required, stays null along with
     * all the other fields until it is set.
     */
    public BaseLog(Long sessionId, Long traceId, Long userId, String cloudId, String appId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
        this.userId = userId;
        this.cloudId = cloudId;
        this.appId = appId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Long getGptProcessId() {
        return gptProcessId;
    }

    public void setGptProcessId(Long gptProcessId) {
        this.gptProcessId = gptProcessId;
    }

    public Long getGptProcessNodeId() {
        return gptProcessNodeId;
    }

    public void setGptProcessNodeId(Long gptProcessNodeId) {
        this.gptProcessNodeId = gptProcessNodeId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Integer getTotalToken() {
        return totalToken;
    }

    public void setTotalToken(Integer totalToken) {
        this.totalToken = totalToken;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

}
