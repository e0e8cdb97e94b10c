/*
 * Holds five string settings for one agent: its number, a server URL, the model, the model style
 * and the agent version. Each is read and written through a plain accessor, starts null, and none
 * is parsed or validated here.
 */
package kd.ai.gai.core.domain.dto.agent;

public class AiccAgentConfig {

    private String number;

    private String serverUrl;

    private String llm;

    private String llmStyle;

    private String agentVersion;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }
}
