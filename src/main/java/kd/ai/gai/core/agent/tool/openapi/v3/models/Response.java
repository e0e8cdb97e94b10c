/*
 * Bean for one response. content maps a media type such as "application/json" to its MediaType and
 * stays null when none is set.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.Map;

/**
 * A response; content is keyed by media type.
 */
public class Response {
    private String description;
    private Map<String, MediaType> content;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }
}
