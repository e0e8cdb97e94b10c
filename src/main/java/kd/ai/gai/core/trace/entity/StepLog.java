/*
 * Log record for one step of a trace. It adds to BaseLog a parent step id, input and output text,
 * begin and finish times, and a latency value.
 */
package kd.ai.gai.core.trace.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class StepLog extends BaseLog {

    /**
     * Points to an enclosing step, which lets steps nest under one another.
     */
    @ApiParam(value = "父步骤id", example = "0", required = false)
    private Long parentStepId;

    /**
     * Input and output are plain strings, so any structured content must be serialized before it
     * is set.
     */
    @ApiParam(value = "步骤输入", example = "xFzk", required = false)
    private String stepInput;

    @ApiParam(value = "步骤输出", example = "xFzk", required = false)
    private String stepOutput;

    @ApiParam(value = "步骤开始时间", example = "0", required = false)
    private Date stepBeginTime;

    @ApiParam(value = "步骤完成时间", example = "0", required = false)
    private Date stepFinishTime;

    /**
     * Stored as given; nothing here derives it from stepBeginTime and stepFinishTime, so the
     * caller must keep the three values consistent.
     */
    @ApiParam(value = "步骤耗费时间", example = "3.0", required = false)
    private BigDecimal latency;


    public Long getParentStepId() {
        return parentStepId;
    }

    public void setParentStepId(Long parentStepId) {
        this.parentStepId = parentStepId;
    }

    public String getStepInput() {
        return stepInput;
    }

    public void setStepInput(String stepInput) {
        this.stepInput = stepInput;
    }

    public String getStepOutput() {
        return stepOutput;
    }

    public void setStepOutput(String stepOutput) {
        this.stepOutput = stepOutput;
    }

    public Date getStepBeginTime() {
        return stepBeginTime;
    }

    public void setStepBeginTime(Date stepBeginTime) {
        this.stepBeginTime = stepBeginTime;
    }

    public Date getStepFinishTime() {
        return stepFinishTime;
    }

    public void setStepFinishTime(Date stepFinishTime) {
        this.stepFinishTime = stepFinishTime;
    }

    public BigDecimal getLatency() {
        return latency;
    }

    public void setLatency(BigDecimal latency) {
        this.latency = latency;
    }

}
