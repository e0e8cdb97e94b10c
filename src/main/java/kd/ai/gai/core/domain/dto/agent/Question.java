/*
 * Serializable pair of a string id and the question text in value, both stored and returned
 * without checks.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * A start question of an agent (gai_agent_start).
 */
public class Question implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A String here, unlike the Long ids of Process, Prompt, Repo and Tool.
     */
    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
