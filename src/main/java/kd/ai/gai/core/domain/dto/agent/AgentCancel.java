/*
 * Pairs a chat session id with a run id as a small mutable value object; both start null and
 * neither is checked.
 */
package kd.ai.gai.core.domain.dto.agent;

public class AgentCancel {
    private String chatSessionId;
    private Long runId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getRunId() {
        return runId;
    }

	public void setRunId(Long runId) {
		this.runId = runId;
	}
}
