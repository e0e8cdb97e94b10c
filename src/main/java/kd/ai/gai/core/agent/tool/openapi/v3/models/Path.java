/*
 * Bean for one path item holding up to four operations, each null when the path does not define
 * that method. summary, description and $ref have setters only. parameters starts as an empty
 * ArrayList, but setParameters replaces the list, so passing null makes getParameters return null.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One path item with the operations OpenAPIUtils handles. parameters stays empty when the path
 * item declares none.
 */
public class Path {
    private String summary;
    private String description;
    /**
     * Stored as written; nothing here resolves the referenced path item.
     */
    private String $ref;
    private Operation get;
    private Operation post;
    private Operation put;
    private Operation delete;
    /**
     * The initializer spares readers a null check when no setter runs.
     */
    private List<Parameter> parameters = new ArrayList<>();

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    public Operation getGet() {
        return get;
    }

    public void setGet(Operation get) {
        this.get = get;
    }

    public Operation getPost() {
        return post;
    }

    public void setPost(Operation post) {
        this.post = post;
    }

    public Operation getPut() {
        return put;
    }

    public void setPut(Operation put) {
        this.put = put;
    }

    public Operation getDelete() {
        return delete;
    }

    public void setDelete(Operation delete) {
        this.delete = delete;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
