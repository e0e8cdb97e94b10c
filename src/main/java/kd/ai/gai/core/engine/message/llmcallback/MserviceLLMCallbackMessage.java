/*
 * Parsed LLM result whose delivery target is four strings: cloud id, app id, service name and
 * method name. This is the same kind of address that AiccService passes to
 * DispatchServiceHelper.invokeBizService. factoryQualifiedPrefix adds a service-factory prefix for
 * ISV services.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * 微服务调用提示词的回调消息。结果送回调用方指定的微服务。
 */
public class MserviceLLMCallbackMessage extends LLMParsedMessage {

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    // isv 服务工厂的前缀
    private String factoryQualifiedPrefix;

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

    public String getFactoryQualifiedPrefix() {
        return factoryQualifiedPrefix;
    }

    public void setFactoryQualifiedPrefix(String factoryQualifiedPrefix) {
        this.factoryQualifiedPrefix = factoryQualifiedPrefix;
    }
}
