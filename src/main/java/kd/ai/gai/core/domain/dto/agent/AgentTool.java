/*
 * Carries one tool's detail for the agent server: its id, type, number, name, description, the raw
 * stored config string, and a parsed JSON part the agent server reads.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * Tool detail for the agent server. config is the raw stored config_tag; configTag the part
 * the agent server reads.
 */
public class AgentTool {
    /**
     * Boxed Long, so a tool not yet saved can carry null.
     */
    private Long toolId;
    private String type;
    private String number;
    private String name;
    private String description;
    /**
     * Raw text as stored; nothing here keeps it in step with configTag, so whoever fills one must
     * fill the other.
     */
    private String config;
    /**
     * The JSONObject is held by reference, so edits through the getter change this tool's value.
     */
    private JSONObject configTag;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public JSONObject getConfigTag() {
        return configTag;
    }

    public void setConfigTag(JSONObject configTag) {
        this.configTag = configTag;
    }
}
