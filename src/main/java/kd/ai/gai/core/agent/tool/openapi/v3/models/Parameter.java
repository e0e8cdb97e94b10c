/*
 * Bean for one operation parameter. in is kept as a raw string with no check against the four
 * allowed values. required is a Boolean, so a missing flag reads as null, not false.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * An operation parameter. in is "query", "header", "path" or "cookie".
 */
public class Parameter {
    private String name;
    private String in;
    private String description;
    private Boolean required;
    /**
     * Describes the value's type; null when the parameter declares no schema.
     */
    private Schema schema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
