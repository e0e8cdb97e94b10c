/*
 * Message asking for a flow's operation node to run. It names the page, app, class and action to
 * invoke, the flow instance and node that issued the request, and a string map of parameters.
 * flowId and nodeId have the same types as the fields of ActionCallbackMessage, which carries a
 * flow position back after a step. The frontOperation flag chooses between running on the page and
 * running elsewhere.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * 执行流程中的操作节点（业务应用的 IGPTAction）
 */
public class JavaActionMessage extends Message {

    private String pageId;

    private String appId;

    private String className;

    private String actionName;

    private long flowId;

    private int nodeId;

    // 是否在前端页面执行
    private boolean frontOperation;

    /**
     * Parameters are strings keyed by name; this class does no type conversion on them.
     */
    private Map<String, String> params;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isFrontOperation() {
        return frontOperation;
    }

    public void setFrontOperation(boolean frontOperation) {
        this.frontOperation = frontOperation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
