/*
 * Serializable holder of one tool for an agent: a Long id, a name, a description, a number, a
 * string type code and a fastjson JSONObject of config. The accessors store and return the fields
 * as given, and nothing here checks type against any set of codes.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A tool linked to an agent. type is a ToolConstant.ToolType code; configTag holds only the
 * parts of the stored config that the agent server needs.
 */
public class Tool implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    private String number;
    private String type;
    /**
     * The setter keeps the passed JSONObject itself, so later changes to that object also show
     * through getConfigTag.
     */
    private JSONObject configTag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getConfigTag() {
        return configTag;
    }

    public void setConfigTag(JSONObject configTag) {
        this.configTag = configTag;
    }
}
