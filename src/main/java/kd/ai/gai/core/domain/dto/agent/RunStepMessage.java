/*
 * Adds three string fields for one run step to the fields inherited from ChatMessageDTO. It has no
 * logic of its own, so the step data is read and written only through these plain accessors.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * The chat message of one run step, with the step's status and type.
 */
public class RunStepMessage extends ChatMessageDTO {
    /**
     * Stored as free text; no check here ties it to a fixed set of statuses.
     */
    private String stepStatus;
    private String stepType;
    private String stepTypeName;

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getStepTypeName() {
        return stepTypeName;
    }

    public void setStepTypeName(String stepTypeName) {
        this.stepTypeName = stepTypeName;
    }
}
