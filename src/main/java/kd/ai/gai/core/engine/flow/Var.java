/*
 * Serializable named variable of a flow node. Its three strings default to null and input defaults
 * to false, so a Var built without setters counts as not directly entered. MessageAction keeps an
 * ordered list of these.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * 节点变量。type 为 MessageType 的取值；input 为真时 value 就是变量的值。
 */
public class Var implements Serializable {

    private String name;

    private String type;

    private String value;

    // 是否直接输入的值
    private boolean input;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }
}
