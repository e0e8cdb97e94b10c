package kd.ai.gai.core.agent.entity;

/**
 * A log line sent by the agent server. level is ERROR, WARN, INFO or DEBUG.
 */
public class AgentRequestBizParams {
    private String level;
    private String msg;
    private String requestId;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
