/*
 * Carries one chat message for the page and the history list. Ids and the creation time are text,
 * the type a boxed Long, and stream, cancelled and index primitives. It also carries the skill
 * used, annotations, a JSON config, user feedback, a JSON trace and the list of run-step messages
 * behind the reply.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;

/**
 * A chat message as pushed to the page and listed in the history. id is the chatSessionId;
 * the other ids are numbers written as text.
 */
public class ChatMessageDTO {
    private String id;
    /**
     * Text like the other ids, so it is carried as given.
     */
    private String taskId;
    private String messageId;
    private String runId;
    /**
     * Set when the message belongs to a single step of a run.
     */
    private String runStepId;
    private String sessionId;
    private String assistantId;
    /**
     * Boxed Long, so an unset type is null rather than 0.
     */
    private Long type;
    private String message;
    /**
     * Primitive, so false unless set; fastjson exposes it through isStream as the property stream.
     */
    private boolean stream;
    /**
     * Primitive, so false unless set; read through isCancelled.
     */
    private boolean cancelled;
    /**
     * Primitive int, so an unset index reads as 0, the same as a real first index.
     */
    private int index;
    private String runStatus;
    private String createTime;
    /**
     * Holds the Skill object by reference; null when no skill applies.
     */
    private Skill skill;
    private List<BaseAnnotation> annotations;
    /**
     * A fastjson JSONObject with no fixed keys, held by reference.
     */
    private JSONObject config;
    /**
     * Null when the user has left no feedback on this message.
     */
    private Feedback feedback;
    /**
     * Free-form JSON array held by reference; the class does not read or check it.
     */
    private JSONArray trace;
    /**
     * The setter stores the given list, not a copy; null when never set.
     */
    private List<RunStepMessage> runStepMessageList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(String runStepId) {
        this.runStepId = runStepId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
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

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Skill getSkill() {
        return skill;
    }

    public void setSkill(Skill skill) {
        this.skill = skill;
    }

    public List<BaseAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BaseAnnotation> annotations) {
        this.annotations = annotations;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public JSONArray getTrace() {
        return trace;
    }

    public void setTrace(JSONArray trace) {
        this.trace = trace;
    }

    public List<RunStepMessage> getRunStepMessageList() {
        return runStepMessageList;
    }

    public void setRunStepMessageList(List<RunStepMessage> runStepMessageList) {
        this.runStepMessageList = runStepMessageList;
    }
}
