/*
 * A Message subclass that pairs a user message from the agent DTO package with a platform
 * DynamicObject; it has accessors only.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.dataentity.entity.DynamicObject;

public class AgentChatMessage extends Message {

    /**
     * Fully qualified because its simple name Message would clash with the engine Message class
     * this type extends.
     */
    private kd.ai.gai.core.domain.dto.agent.Message userMessage;
    private DynamicObject editAgentDo;

    public kd.ai.gai.core.domain.dto.agent.Message getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(kd.ai.gai.core.domain.dto.agent.Message userMessage) {
        this.userMessage = userMessage;
    }

    public DynamicObject getEditAgentDo() {
        return editAgentDo;
    }

    public void setEditAgentDo(DynamicObject editAgentDo) {
        this.editAgentDo = editAgentDo;
    }
}
