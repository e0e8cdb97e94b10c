/*
 * Recursive schema bean. properties maps names to nested Schemas for objects, and items holds the
 * element Schema for arrays, so trees of any depth can be built. All fields start null.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.List;
import java.util.Map;

/**
 * A data schema, kept as far as a tool call needs it.
 */
public class Schema {
    private String type;
    /**
     * Refines type, e.g. type integer with format int64; kept as a raw string.
     */
    private String format;
    private String description;
    private Map<String, Schema> properties;
    private Schema items;
    /**
     * Names of the object properties that must be present. This is a list of names, unlike the
     * Boolean required of Parameter and RequestBody.
     */
    private List<String> required;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Schema> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Schema> properties) {
        this.properties = properties;
    }

    public Schema getItems() {
        return items;
    }

    public void setItems(Schema items) {
        this.items = items;
    }

    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }
}
