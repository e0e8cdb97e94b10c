package kd.ai.gai.core.api.websocket.query;

/**
 * The envelope fields of an agent socket message. type is "request.*" or "response.*"; a reply
 * keeps the requestId of its request. version is the preset-agent version sent by the agent server.
 */
public class RequiredParams {
    private String type;
    private String requestId;
    private String version;
    private GaiRequestContext gaiRequestContext;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public GaiRequestContext getGaiRequestContext() {
        return gaiRequestContext;
    }

    public void setGaiRequestContext(GaiRequestContext gaiRequestContext) {
        this.gaiRequestContext = gaiRequestContext;
    }
}
