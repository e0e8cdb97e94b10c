/*
 * Flow node definition that holds an ordered list of message variables and a flag for replacing
 * the previous message. varList starts as an empty ArrayList, so getVarList returns a list until
 * setVarList is called.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息节点。按变量顺序推送一组消息元素。
 */
public class MessageAction extends Action {

    // 消息变量
    private List<Var> varList = new ArrayList<>();

    // 是否替换上一条消息
    private boolean replaceLastMessage;

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }
}
