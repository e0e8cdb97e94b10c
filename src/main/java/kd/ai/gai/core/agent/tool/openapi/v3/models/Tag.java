/*
 * Bean for one document tag, a name with an optional description; both start null.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * A tag of the document.
 */
public class Tag {
    private String name;
    private String description;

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
