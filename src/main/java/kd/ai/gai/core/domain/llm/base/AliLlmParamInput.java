/*
 * Mutable bean holding a debug flag, a list of AliHistory entries and a prompt string, accessed
 * through plain getters and setters; only history and prompt carry @MaskingField.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.trust.annotation.MaskingField;

public class AliLlmParamInput {

    private boolean debug;

    @MaskingField
    private List<AliHistory> history;
    @MaskingField
    private String prompt;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public List<AliHistory> getHistory() {
        return history;
    }

    public void setHistory(List<AliHistory> history) {
        this.history = history;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
