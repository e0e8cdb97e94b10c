/*
 * Message that delivers a message node's output: the ordered elements to show, the flow instance
 * that produced them, and a replace-last flag that mirrors MessageAction's field of the same name.
 * Each nested MessageElement pairs a type string with a string value, so text, links, pictures and
 * frames all travel as plain strings.
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.Message;

/**
 * 消息节点推送的一组消息
 */
public class MsgNodeMessage extends Message {

    private long flowId;

    private List<MessageElement> elementList;

    // 是否替换上一条消息
    private boolean replaceLastMessage;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public List<MessageElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<MessageElement> elementList) {
        this.elementList = elementList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }

    /**
     * 一条消息元素。type 为 MessageType 的取值（text、url、pic、iframe）。
     */
    public static class MessageElement implements Serializable {

        /**
         * Kept as a plain String rather than an enum, so the value is not checked against
         * MessageType here.
         */
        private String type;

        private String value;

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
    }
}
