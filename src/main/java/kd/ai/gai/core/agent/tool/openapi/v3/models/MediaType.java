package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * The schema of one media type.
 */
public class MediaType {
    private Schema schema;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
