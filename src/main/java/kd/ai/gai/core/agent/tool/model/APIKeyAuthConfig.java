package kd.ai.gai.core.agent.tool.model;

/**
 * API key auth (serviceConfig): the key paramName=paramValue is put in the header, query or
 * cookie named by location.
 */
public class APIKeyAuthConfig extends AuthConfig {
    private String location;
    private String paramName;
    private String paramValue;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
