/*
 * Log record for one event, adding to the shared BaseLog fields the owning step id, the event
 * name, its input and output text, and the event time.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class EventLog extends BaseLog {

    /**
     * Links the event to its step by id; nothing here checks that such a step exists.
     */
    @ApiParam(value = "步骤id", example = "0", required = false)
    private Long stepId;

    @ApiParam(value = "事件名称", example = "click", required = false)
    private String eventName;

    /**
     * Input and output are plain strings, so structured data must be serialized by the caller.
     */
    @ApiParam(value = "输入", example = "", required = false)
    private String eventInput;

    @ApiParam(value = "输出", example = "", required = false)
    private String eventOutput;

    /**
     * Kept apart from the inherited createTime; each is set on its own.
     */
    @ApiParam(value = "事件时间", example = "", required = false)
    private Date eventTime;

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventInput() {
        return eventInput;
    }

    public void setEventInput(String eventInput) {
        this.eventInput = eventInput;
    }

    public String getEventOutput() {
        return eventOutput;
    }

    public void setEventOutput(String eventOutput) {
        this.eventOutput = eventOutput;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
