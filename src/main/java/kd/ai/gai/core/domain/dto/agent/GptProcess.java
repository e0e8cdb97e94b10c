/*
 * Carries a process id, the user input and a map of string variables.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.HashMap;
import java.util.Map;

public class GptProcess {
    private Long processId;
    private String userInput;
    private Map<String,String> varMap;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    /**
     * Creates an empty HashMap on first read, so callers can put entries straight into the
     * returned map; after setVarMap(null), the next read makes a fresh one.
     */
    public Map<String, String> getVarMap() {
        if(varMap == null){
            varMap = new HashMap<>();
        }
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }
}
