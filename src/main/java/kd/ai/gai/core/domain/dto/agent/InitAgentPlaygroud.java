/*
 * Pairs a chat session id with an AgentSample; since the class is Serializable, Java serialization
 * of an instance succeeds only if a non-null AgentSample it holds is serializable too.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

public class InitAgentPlaygroud implements Serializable {
	private String chatSessionId;
	private AgentSample agent;

	public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public AgentSample getAgent() {
        return agent;
    }

    public void setAgent(AgentSample agentSample) {
        this.agent = agentSample;
    }
}
