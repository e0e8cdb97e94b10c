/*
 * Bundles a prompt call's parameters into one mutable object, either filled through the no-arg
 * constructor and setters or set in one step by the four-argument constructor.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Map;

/**
 * 提示词对外请求参数
 */
public class PromptCallVO {
    /**
     * 提示词编码
     */
    private String promptNumber;
    /**
     * 是否使用流式
     */
    private boolean stream;
    /**
     * 用户问题
     */
    private String input;
    /**
     * 用户参数
     */
    private Map<String, String> varParams;

    /**
     * Leaves stream false and the other fields null until they are set.
     */
    public PromptCallVO() {
    }
    /**
     * varParams is kept by reference with no null check, so later changes to the caller's map show
     * up here.
     */
    public PromptCallVO(String promptNumber, boolean stream, String input, Map<String, String> varParams) {
        this.promptNumber = promptNumber;
        this.stream = stream;
        this.input = input;
        this.varParams = varParams;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }
}
