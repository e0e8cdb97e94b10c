/*
 * Describes a call into a business service: whether it is a same-cloud call, the cloud and app
 * ids, the service and method names, and a message string. It only carries values and does not
 * make the call.
 */
package kd.ai.gai.core.domain.dto;

/**
 * @Description 调用业务系统的方法的封装类
 */
public class InvokeBizInfo {

    // 是否是同云体系下调用
    private boolean bos;
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    private String msg;

    /**
     * Every constructor sets methodName to "invokeAction"; only setMethodName changes it.
     */
    public InvokeBizInfo() {
        this.methodName = "invokeAction";
    }

    /**
     * bos is taken from the caller here; the no-argument constructor leaves it false.
     */
    public InvokeBizInfo(boolean bos, String cloudId, String appId, String serviceName) {
        this.methodName = "invokeAction";
        this.bos = bos;
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
    }

    /**
     * Shorthand for a same-cloud call: bos is true, cloudId null and appId "bos", so only the
     * service name varies between instances built this way.
     */
    public InvokeBizInfo(String serviceName) {
        this.methodName = "invokeAction";
        this.bos = true;
        this.cloudId = null;
        this.appId = "bos";
        this.serviceName = serviceName;
    }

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

    public boolean isBos() {
        return bos;
    }

    public void setBos(boolean bos) {
        this.bos = bos;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
