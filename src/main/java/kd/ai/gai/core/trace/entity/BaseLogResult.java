/*
 * Reply holding the session, trace and step ids of a created log record, with one constructor for
 * each depth of ids; StepLogResult extends it.
 */
package kd.ai.gai.core.trace.entity;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BaseLogResult implements Serializable {

    /**
     * The fields are primitive long, so an id that was never set reads as 0, never null.
     */
    @ApiParam(value = "session会话id", example = "0", required = false)
    private long sessionId;

    @ApiParam(value = "追踪ID", example = "0", required = false)
    private long traceId;

    @ApiParam(value = "步骤id", example = "0", required = false)
    private long stepId;

    public BaseLogResult() {
    }

    /**
     * Each longer constructor fills one more id and leaves the rest at 0.
     */
    public BaseLogResult(long sessionId) {
        this.sessionId = sessionId;
    }

    public BaseLogResult(long sessionId, long traceId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
    }

    public BaseLogResult(long sessionId, long traceId, long stepId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
        this.stepId = stepId;
    }

    /**
     * The getters box the long and the setters unbox a Long, so passing null to a setter throws
     * NullPointerException.
     */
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

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }
}
