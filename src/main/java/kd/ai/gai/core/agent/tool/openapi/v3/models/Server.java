package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * A server the API is served from.
 */
public class Server {
    private String url;

    public Server() {
    }

    public Server(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
