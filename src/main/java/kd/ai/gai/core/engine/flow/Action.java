/*
 * Base for the flow's action nodes; adds to Node the list of variable mappings that feed the
 * action's input parameters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 抽象的Action节点。每种节点可能有不同的参数。
 *
 */
public abstract class Action extends Node {

    /**
     * 变量对应。用于Action节点的输入参数。
     */
    private List<VarMapper> inParamMap;

    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }
}
