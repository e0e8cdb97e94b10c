/*
 * Serializable holder of one prompt variable as three strings: key, name and type. Each is null
 * until set, and type is free text that nothing here limits to known kinds.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * One variable of a prompt (var_configs entry).
 */
public class VarParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
