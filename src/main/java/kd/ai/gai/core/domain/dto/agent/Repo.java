/*
 * Serializable holder of a knowledge base's Long id, name and description, shaped like Process.
 * Its accessors only store and return values, so every field is null until it is set.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * A knowledge base linked to an agent.
 */
public class Repo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
