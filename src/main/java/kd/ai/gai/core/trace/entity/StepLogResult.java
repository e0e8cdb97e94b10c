/*
 * Step-specific name for BaseLogResult; its Long constructor arguments are unboxed into long, so a
 * null argument throws NullPointerException.
 */
package kd.ai.gai.core.trace.entity;

public class StepLogResult extends BaseLogResult {

    public StepLogResult() {
    }

    public StepLogResult(Long sessionId) {
        super(sessionId);
    }

    public StepLogResult(Long sessionId, Long traceId) {
        super(sessionId, traceId);
    }

    public StepLogResult(Long sessionId, Long traceId, Long stepId) {
        super(sessionId, traceId, stepId);
    }

}
