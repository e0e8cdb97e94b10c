/*
 * Turns an engine flow node into a small bean carrying its id, name, description and type, for the
 * designer's list of upstream nodes.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.engine.flow.Node;

/**
 * 流程节点的简要信息，供设计器列出上游节点。
 */
public class ProcessNode {

    private int id;

    private String name;

    private String desc;

    private String type;

    /**
     * Copies the four values into a new object, so later reassignments on the Node do not reach
     * it; a null node throws NullPointerException at the first getter call.
     */
    public static ProcessNode parse(Node node) {
        ProcessNode processNode = new ProcessNode();
        processNode.setId(node.getId());
        processNode.setName(node.getName());
        processNode.setDesc(node.getDesc());
        processNode.setType(node.getType());
        return processNode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
