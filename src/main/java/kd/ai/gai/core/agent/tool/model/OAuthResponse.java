package kd.ai.gai.core.agent.tool.model;

/**
 * A token endpoint's success reply; only the token is read.
 */
public class OAuthResponse {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
