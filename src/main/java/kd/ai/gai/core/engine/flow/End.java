/*
 * End node of a flow: it declares the flow's output variables and the mappings that supply their
 * values, alongside the links inherited from Node.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 结束节点
 *
 */
public class End extends Node {


    /**
     * 输出参数定义
     */
    private List<Var> outputVars;


    /**
     * 变量对应。用于结束节点的输出参数。
     */
    private List<VarMapper> outParamMap;


    public List<Var> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(List<Var> outputVars) {
        this.outputVars = outputVars;
    }

    public List<VarMapper> getOutParamMap() {
        return outParamMap;
    }

    public void setOutParamMap(List<VarMapper> outParamMap) {
        this.outParamMap = outParamMap;
    }
}
