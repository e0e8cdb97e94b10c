/*
 * Flow start node that carries a list of input variables; getNodeType maps it to Start.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class Start extends Node {

    // 输入变量
    private List<Var> inputVars;

    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }
}
