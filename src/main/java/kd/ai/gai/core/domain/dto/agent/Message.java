/*
 * Carries one chat message row between MessageService and the agent socket: boxed ids for message,
 * run, step, session, assistant, skill and user, the skill type and source, a type code, config
 * and content text, the enable flag, a status code and a creation time.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

/**
 * One chat message (gai_chat_message) as saved by MessageService and sent over the agent socket.
 * type is a ChatMessageTypeEnum id; enable is "0"/"1"; msgStatus is a RunStepStatusEnum id.
 */
public class Message {
    /**
     * Every id is a boxed Long, so a row not yet saved or a missing link is null.
     */
    private Long messageId;
    private Long runId;
    private Long runStepId;
    private Long sessionId;
    private Long assistantId;
    /**
     * Null when the message was not produced by a skill; skillType and skillSrc go with it.
     */
    private Long skillId;
    private String skillType;
    private String skillSrc;
    private Long userId;
    /**
     * Boxed, so a missing type is null.
     */
    private Long type;
    /**
     * configTag and contentTag are kept as raw strings; callers parse them if they need structure.
     */
    private String configTag;
    private String contentTag;
    /**
     * Text, not boolean, so callers compare with "0" and "1".
     */
    private String enable;
    /**
     * Text, so a status id is written as a string.
     */
    private String msgStatus;
    // Same wire format as the timestamps of Run and RunStep.
    @JSONField(format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    private Date createTime;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(String skillSrc) {
        this.skillSrc = skillSrc;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public String getContentTag() {
        return contentTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Returns the Date itself, so changing it through the getter changes this message's time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
