/*
 * Names a microservice to call back: the cloud and app that host it, the service inside that app,
 * and the method to invoke on it.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 回调的微服务
 */
public class CallBackInfo {

    private String cloudId;

    private String appId;

    private String serviceName;

    /**
     * Plain strings with no defaults, so any of the four left unset stays null.
     */
    private String methodName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
