/*
 * Builds one citation card from an outer record and a nested Item per citation. The outer record
 * holds the session id, the task and flow ids, a title, the list of items and the id of the saved
 * message. Each Item holds an AttType, a name, content and an order. The five-argument constructor
 * fills everything except messageId, which only setMessageId fills.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.enuz.AttType;

/**
 * 回答下方的引用卡片（chatBottom）
 */
public class ContextData {

    // 会话id
    private String id;

    private String taskId;

    private String flowId;

    private String title;

    /**
     * Stored as passed, with no copy and no sort; the list keeps its own order, and nothing here
     * sorts it by Item.order.
     */
    private List<Item> items;

    // 卡片对应的已存消息id
    private String messageId;

    public ContextData() {
    }

    public ContextData(String id, String taskId, String flowId, String title, List<Item> items) {
        this.id = id;
        this.taskId = taskId;
        this.flowId = flowId;
        this.title = title;
        this.items = items;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * 一条引用。content 是预览地址或链接，order 是引用序号。
     */
    public static class Item {

        /**
         * An AttType enum rather than a string, so it can hold only one of that enum's declared
         * constants, or null.
         */
        private AttType type;

        private String name;

        private String content;

        private int order;

        public Item() {
        }

        /**
         * Sets all four fields; the empty constructor leaves type, name and content null and order
         * at 0.
         */
        public Item(AttType type, String name, String content, int order) {
            this.type = type;
            this.name = name;
            this.content = content;
            this.order = order;
        }

        public AttType getType() {
            return type;
        }

        public void setType(AttType type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }
}
