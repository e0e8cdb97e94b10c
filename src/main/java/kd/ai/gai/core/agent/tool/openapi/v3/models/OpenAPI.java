/*
 * Root bean that an OpenAPI 3 document is read into. Only servers, paths and components have
 * getters. openapi, info, tags and security are stored by their setters but can't be read back
 * through this class. Every field is null until set, and paths maps each path string, such as
 * "/orders/{id}", to its Path item.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.List;
import java.util.Map;

/**
 * The parts of an OpenAPI 3 document that OpenAPIUtils reads; paths are keyed by their location.
 */
public class OpenAPI {
    private String openapi;
    private Info info;
    private List<Server> servers;
    private List<Tag> tags;
    /**
     * Document-wide requirements, stored only; Operation.getSecurity is the readable per-operation
     * form.
     */
    private List<SecurityRequirement> security;
    private Map<String, Path> paths;
    private Components components;

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        this.security = security;
    }

    public Map<String, Path> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, Path> paths) {
        this.paths = paths;
    }

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }
}
