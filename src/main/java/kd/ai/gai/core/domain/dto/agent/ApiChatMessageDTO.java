/*
 * Carries the assistant reply of one run to a microservice callback: session, run and message ids
 * as text, the message type and text, the creation time and run status as text, annotations, and a
 * JSON trace.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

/**
 * The assistant reply of a run, as handed to a microservice callback.
 */
public class ApiChatMessageDTO {
    /**
     * Kept apart from sessionId, which is the record id as text, so the callback receives both
     * forms.
     */
    private String chatSessionId;
    private String sessionId;
    private String runId;
    private String messageId;
    /**
     * Boxed Long, so a missing type arrives as null rather than 0.
     */
    private Long type;
    private String message;
    private String createTime;
    /**
     * Plain text; nothing here limits it to a set of values.
     */
    private String runStatus;
    /**
     * A list of BaseAnnotation, so concrete annotation subtypes can be mixed in one reply.
     */
    private List<BaseAnnotation> annotations;
    /**
     * Held as a fastjson JSONArray with no fixed element type, so the trace passes through
     * unchanged.
     */
    private JSONArray trace;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public List<BaseAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BaseAnnotation> annotations) {
        this.annotations = annotations;
    }

    public JSONArray getTrace() {
        return trace;
    }

    public void setTrace(JSONArray trace) {
        this.trace = trace;
    }
}
