/*
 * Carries a user history message plus one system text, kept in its own field with a plain getter
 * and setter.
 */
package kd.ai.gai.core.agent.entity;

import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;

/**
 * 智能体的历史消息，比一般历史多一条系统消息。
 */
public class AgentHistoryMessage extends UserHistoryMessage {

    private String system;

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
