package kd.ai.gai.core.api.mservice.query;

/**
 * The requiredParams a microservice caller put into the message config; handed back unchanged
 * to its callback.
 */
public class MsRequiredParams {
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
