/*
 * Serializable binding from an input variable name to an output variable of another node, which is
 * identified by that node's id and the variable's name. It holds only these three values, with
 * getters and setters.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

public class VarMapper implements Serializable {
    //变量名
    private String inVarName;
    //输出变量所在节点id
    private int outNodeId;
    //输出变量名
    private String outVarName;

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
}
