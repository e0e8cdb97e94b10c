/*
 * Bean for one security scheme whose type, in, scheme and bearerFormat are raw strings. The nested
 * In enum lists the three API key locations with their lowercase text. Callers compare the in
 * field against In.getValue themselves, because nothing here converts between the two.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * A security scheme of components.securitySchemes.
 */
public class SecurityScheme {
    private String type;
    private String description;
    /**
     * For an apiKey scheme, the name of the header, query parameter or cookie that carries the
     * key.
     */
    private String name;
    private String in;
    /**
     * For an http scheme, the auth scheme name such as bearer; bearerFormat is an optional hint
     * about the token.
     */
    private String scheme;
    private String bearerFormat;

    /**
     * Where an API key goes, as written in an "in" field.
     */
    public enum In {
        COOKIE("cookie"),
        HEADER("header"),
        QUERY("query");

        private final String value;

        In(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getBearerFormat() {
        return bearerFormat;
    }

    public void setBearerFormat(String bearerFormat) {
        this.bearerFormat = bearerFormat;
    }
}
