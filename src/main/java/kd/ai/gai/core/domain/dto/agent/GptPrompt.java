/*
 * Carries a prompt id, input text and a map of variable values.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Map;

public class GptPrompt {
    private Long promptId;
    private String input;
    private Map<String,String> varParams;

    public Long getPromptId() {
        return promptId;
    }

    public void setPromptId(Long promptId) {
        this.promptId = promptId;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    /**
     * Unlike GptProcess.getVarMap, this returns null until a map is set, so callers must check
     * before use.
     */
    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }
}
