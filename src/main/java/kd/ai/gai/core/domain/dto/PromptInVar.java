/*
 * Describes one input variable of a prompt by its key var, a display name and a type string, all
 * settable for JSON binding.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 提示词的输入变量
 */
public class PromptInVar {

    /**
     * The key under which a value is supplied for this variable.
     */
    private String var;

    private String name;

    private String type;

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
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
