/*
 * Carries a request to invoke one tool: the tool id, its parameters as a free-form fastjson
 * object, and a chat session id.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

public class ThirdOpenAPI {
    private Long toolId;
    /**
     * Parameters are held as whatever JSONObject the caller sets; no keys are checked here.
     */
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
