/*
 * Serializable holder of a prompt's id, name and description, plus its list of variables. The
 * accessors do no checking or copying, so the list passed to setVarParams is the same list that
 * getVarParams later returns.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * A prompt linked to an agent, with its variables. Not the same as domain.dto.Prompt.
 */
public class Prompt implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    /**
     * Null until setVarParams is called; nothing here turns a null into an empty list.
     */
    private List<VarParam> varParams;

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

    public List<VarParam> getVarParams() {
        return varParams;
    }

    public void setVarParams(List<VarParam> varParams) {
        this.varParams = varParams;
    }
}
