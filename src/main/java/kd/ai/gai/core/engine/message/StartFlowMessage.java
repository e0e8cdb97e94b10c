/*
 * Message that starts an instance of the flow definition named by processId. It carries a map of
 * named string input parameters and keeps the user's raw input text apart from that map.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * 启动流程
 */
public class StartFlowMessage extends Message {

    private long processId;

    // 流程的输入参数
    private Map<String, String> inParams;

    private String userInput;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public Map<String, String> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, String> inParams) {
        this.inParams = inParams;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
