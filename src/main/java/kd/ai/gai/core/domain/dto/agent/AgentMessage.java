/*
 * Bundles one message exchange for an agent: a string chat session id alongside numeric session,
 * message and run ids, the user input text, the Agent configuration and a list of annotations. All
 * fields start null, and the accessors pass values through unchanged, so the Agent and the
 * annotation list are shared with the caller.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

public class AgentMessage {
    private String chatSessionId;
    private Long sessionId;
    private Long messageId;
    private Long runId;
    private String input;
    private Agent assistant;
    /**
     * Typed by the BaseAnnotation supertype, so the list can hold instances of any of its
     * subclasses.
     */
    private List<BaseAnnotation> annotations;

	public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

    public Agent getAssistant() {
		return assistant;
	}

	public void setAssistant(Agent assistant) {
		this.assistant = assistant;
	}

	public List<BaseAnnotation> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(List<BaseAnnotation> annotations) {
		this.annotations = annotations;
	}

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
