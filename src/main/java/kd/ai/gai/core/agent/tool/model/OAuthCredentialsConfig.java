/*
 * Holds OAuth 2.0 client-credentials settings as a fastjson bean. clientId, clientSecret and
 * tokenUrl are mapped to snake_case JSON keys by @JSONField, while scope keeps its own name.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * OAuth 2.0 client credentials (oauthConfig). The stored keys are those of ToolConstant.OAUTH_PARAM_*.
 */
public class OAuthCredentialsConfig extends AuthConfig {
    @JSONField(name = "client_id")
    private String clientId;
    @JSONField(name = "client_secret")
    private String clientSecret;
    /**
     * Not annotated, so its JSON key is scope; it stays null when the stored config leaves it out.
     */
    private String scope;
    @JSONField(name = "token_url")
    private String tokenUrl;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }
}
