/*
 * Holds the settings for fetching a host-platform OpenAPI access token as a fastjson bean. Only
 * tokenUrl is renamed by annotation, so it reads and writes the JSON key token_url. The other
 * fields keep the names their accessors give, and each stays null when its key is absent.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Host-platform OpenAPI access token settings (cosmicAccessTokenConfig). The stored keys are those
 * of ToolConstant.COSMIC_PARAM_*.
 */
public class CosmicAccessTokenAuthConfig extends AuthConfig {
    private String client_id;
    private String client_secret;
    private String accountId;
    private String username;
    @JSONField(name = "token_url")
    private String tokenUrl;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }
}
