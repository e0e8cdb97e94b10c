/*
 * Each constant carries its variable name through getVar, separate from the constant's own name.
 */
package kd.ai.gai.core.enuz;

/**
 * 预置的输出变量
 */
public enum OutPreVar {
    // 提示词的输出
    GPT_OUTPUT("prompt_output");

    private final String var;

    OutPreVar(String var) {
        this.var = var;
    }

    public String getVar() {
        return var;
    }
}
