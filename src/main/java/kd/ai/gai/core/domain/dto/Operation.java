/*
 * Describes one operation row: the business app, the action class, the action name on it, and an
 * OperationType enum value.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.OperationType;

/**
 * 操作（gai_operation）：业务应用里的一个 IGPTAction 类及其动作。
 */
public class Operation {

    /**
     * Only a setter exists for the id, so within this class it can be written but not read back.
     */
    private long id;

    private String appid;

    // IGPTAction 的类名
    private String serviceName;

    private String action;

    /**
     * Held as the OperationType enum, so it is null until set and only declared constants can be
     * stored.
     */
    private OperationType operationType;

    public void setId(long id) {
        this.id = id;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }
}
