/*
 * Describes one output variable of a prompt: its key, display name, type, and whether its value is
 * taken from JSON in the model output.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 提示词的输出变量。jsonAnalysis 为真时从模型输出的 JSON 中取值。
 */
public class PromptOutVar {

    private String var;

    private String name;

    private String type;

    /**
     * Primitive boolean, so a missing value means false and the output is not read as JSON.
     */
    private boolean jsonAnalysis;

    public PromptOutVar() {
    }

    public PromptOutVar(String var, String name, String type, boolean jsonAnalysis) {
        this.var = var;
        this.name = name;
        this.type = type;
        this.jsonAnalysis = jsonAnalysis;
    }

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

    /**
     * Named get rather than is; fastjson accepts either for a boolean and still exposes the
     * property as jsonAnalysis.
     */
    public boolean getJsonAnalysis() {
        return jsonAnalysis;
    }

    public void setJsonAnalysis(boolean jsonAnalysis) {
        this.jsonAnalysis = jsonAnalysis;
    }
}
