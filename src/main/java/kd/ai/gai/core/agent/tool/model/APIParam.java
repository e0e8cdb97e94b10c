/*
 * Bundles the inputs for one tool call: the tool's parameters as JSON, an authentication config
 * and, optionally, the OperationParam that describes the API operation. It is a plain mutable
 * holder, and the two-argument and no-argument constructors leave operationParam null until
 * setOperationParam is called.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.JSONObject;

public class APIParam {
    private JSONObject toolParams;
    private AuthConfig config;

    private OperationParam operationParam;

    public APIParam(JSONObject toolParams, AuthConfig config) {
        this.toolParams = toolParams;
        this.config = config;
    }

    public APIParam(JSONObject toolParams, AuthConfig config, OperationParam operationParam) {
        this.toolParams = toolParams;
        this.config = config;
        this.operationParam = operationParam;
    }

    public OperationParam getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(OperationParam operationParam) {
        this.operationParam = operationParam;
    }

    public APIParam() {
    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }

    public AuthConfig getConfig() {
        return config;
    }

    public void setConfig(AuthConfig config) {
        this.config = config;
    }
}
