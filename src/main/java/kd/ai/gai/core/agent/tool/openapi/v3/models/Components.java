package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.Map;

/**
 * The document's components; only the security schemes are read.
 */
public class Components {
    private Map<String, SecurityScheme> securitySchemes;

    public Map<String, SecurityScheme> getSecuritySchemes() {
        return securitySchemes;
    }

    public void setSecuritySchemes(Map<String, SecurityScheme> securitySchemes) {
        this.securitySchemes = securitySchemes;
    }
}
