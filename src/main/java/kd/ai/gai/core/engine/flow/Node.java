/*
 * Models a flow-graph node with an id, name, description, type code, position and the ids of its
 * incoming and outgoing transfers. The linking methods update both sides at once: they write this
 * node's id, or -1 on removal, into the Transfer and edit the node's own id list. getNodeType
 * derives the process type from the subclass or from the type string.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;

public class Node implements Serializable {
    // 节点的ID
    protected int id;

    protected String name;

    protected String desc;

    /**
     * Holds a number as text. getNodeType parses it, so it must be numeric for any node other than
     * Start or End.
     */
    protected String type;
    // 转换传入列表
    protected List<Integer> transferInList = new ArrayList<>();
    // 转换传出列表
    protected List<Integer> transferOutList = new ArrayList<>();
    //位置信息
    protected  Position position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Integer> getTransferInList() {
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        this.transferInList = transferInList;
    }

    public List<Integer> getTransferOutList() {
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList;
    }

    public Position getPostion() {
        return position;
    }

    public void setPostion(Position postion) {
        this.position = postion;
    }

    /**
     * getId() is read at call time, so set the node id before adding links. Nothing stops
     * duplicates, so adding the same transfer twice lists its id twice.
     */
    public void addInTransfer(Transfer transfer) {
        transfer.setToNodeId(this.getId());
        this.transferInList.add(transfer.getId());
    }

    public void addOutTransfer(Transfer transfer) {
        transfer.setFromNodeId(this.getId());
        this.transferOutList.add(transfer.getId());
    }

    /**
     * -1 marks this end of the transfer as detached, and only the first matching id is dropped
     * from the list.
     */
    public void removeInTransfer(Transfer transfer) {
        transfer.setToNodeId(-1);
        removeTransfer(transferInList,transfer);
    }

    public void removeOutTransfer(Transfer transfer) {
        transfer.setFromNodeId(-1);
        removeTransfer(transferOutList,transfer);
    }

    private void removeTransfer(List<Integer> transferList, Transfer transfer) {
        // The break stops after one removal. For example, list [4, 7, 4] with transfer 4 becomes
        // [7, 4].
        for (int i=0;i<transferList.size();i++) {
            Integer transferId = transferList.get(i);
            if (transferId == transfer.getId()) {
                transferList.remove(i);
                break;
            }
        }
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

    public ProcessNodeType getNodeType(){
        ProcessNodeType nodeType;

        // The subclass checks come first, so Start and End never read the type field. Any other
        // node goes through Integer.parseInt: "3" becomes valueOf(3), and a null or non-numeric
        // type throws NumberFormatException.
        if (this instanceof Start){
            nodeType = ProcessNodeType.Start;
        } else if (this instanceof End) {
            nodeType = ProcessNodeType.End;
        } else {
            nodeType = ProcessNodeType.valueOf(Integer.parseInt(type));
        }
        return nodeType;
    }
}
