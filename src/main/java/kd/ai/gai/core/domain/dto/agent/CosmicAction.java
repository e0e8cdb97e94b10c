/*
 * Describes a tool call as the tool id, its parameters as a fastjson JSONObject and the chat
 * session id; the JSONObject is stored by reference, so later edits by the caller show through.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

public class CosmicAction {
    private Long toolId;
    private JSONObject toolParams;
	private String chatSessionId;

	public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public JSONObject getToolParams() {
		return toolParams;
	}

	public void setToolParams(JSONObject toolParams) {
		this.toolParams = toolParams;
	}
}
