/*
 * Lists the supported authentication kinds, each with a type code and a display name.
 */
package kd.ai.gai.core.agent.tool.model;

public enum AuthType {
    NO_AUTH("noauth","无"),SERVICE("service", "Service"), COSMIC_ACCESS_TOKEN("cosmic_access_token", "苍穹AccessToken"),OAUTH("oauth", "Oauth");

    private String type;
    private String name;

    AuthType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Matches the type code ignoring case, so "OAuth" gives OAUTH; an unknown or null code returns
     * null because equalsIgnoreCase(null) is false.
     */
    public static AuthType parseAuthType(String type) {
        for (AuthType authType : AuthType.values()) {
            if (authType.getType().equalsIgnoreCase(type)) {
                return authType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
