/*
 * Gathers what is needed to call one API operation into a mutable bean. The constructor fixes
 * server, operationId, path, method and parameters. requestBody, responses and securitySchemes
 * start null and have to be filled by their setters before they are read. The parameter list is
 * stored by reference, not copied, so later changes to the passed list show through getParameters.
 */
package kd.ai.gai.core.agent.tool.model;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;

/**
 * Everything needed to call one operation: the server URL, the path, the method and the
 * parameters of path and operation combined.
 */
public class OperationParam {
    private String server;
    private String operationId;
    private String path;
    private String method;
    /**
     * This class keeps path-level and operation-level entries in one list and does no merging, so
     * a name declared at both levels can appear twice.
     */
    private List<Parameter> parameters;
    private RequestBody requestBody;
    /**
     * Keyed by status code as in Operation.responses, e.g. "200" or "404"; null until setResponses
     * is called.
     */
    private Map<String, Response> responses;
    private List<SecurityScheme> securitySchemes;

    public OperationParam(String server, String operationId, String path, String method, List<Parameter> parameters) {
        this.server = server;
        this.operationId = operationId;
        this.path = path;
        this.method = method;
        this.parameters = parameters;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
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

    public List<SecurityScheme> getSecuritySchemes() {
        return securitySchemes;
    }

    public void setSecuritySchemes(List<SecurityScheme> securitySchemes) {
        this.securitySchemes = securitySchemes;
    }
}
