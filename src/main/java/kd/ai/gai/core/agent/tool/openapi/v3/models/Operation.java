/*
 * Bean for one OpenAPI operation. Getters exist only for operationId, parameters, requestBody,
 * responses and security. summary, description, deprecated and tags are written by setters but
 * have no getter here. All fields start null, and deprecated is a Boolean, so an absent flag stays
 * null rather than false.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.List;
import java.util.Map;

/**
 * One operation of a path. responses are keyed by status code; each security entry maps scheme
 * names to scopes.
 */
public class Operation {
    private String summary;
    private String description;
    private String operationId;
    private Boolean deprecated;
    private List<String> tags;
    /**
     * Operation-level parameters only; those shared by every method of the path are in
     * Path.parameters.
     */
    private List<Parameter> parameters;
    private RequestBody requestBody;
    private Map<String, Response> responses;
    /**
     * Each list entry is one alternative requirement, and any one of them suffices. For example,
     * [{"apiKey": []}] requires the scheme named apiKey with no scopes. An empty map in the list
     * makes security optional.
     */
    private List<Map<String, List<String>>> security;

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, Response> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }

    public List<Map<String, List<String>>> getSecurity() {
        return security;
    }

    public void setSecurity(List<Map<String, List<String>>> security) {
        this.security = security;
    }
}
