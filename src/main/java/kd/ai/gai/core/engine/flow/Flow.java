/*
 * Holds one task flow as a graph of a start node, an end node, action nodes and transfers, where
 * each node lists its incoming and outgoing transfer ids and the flow resolves those ids back to
 * objects. Node and transfer ids come from the one maxNodeId counter. The chain methods (append,
 * insert, up, down, deleteNode, actionList) assume a line from start to end and use only a node's
 * first in or out transfer. The FlowDesignMode methods add and remove arbitrary nodes and
 * transfers by id, and the traversal methods walk the transfer lists to collect upstream or
 * downstream nodes.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.exception.KDBizException;

/**
 * 流程。包含全部的节点。
 *
 */
public class Flow implements Serializable {

    private long defId;
    private String number;
    private String name;
    private long id;
    private Start start;
    private List<Action> actions = new ArrayList<>();
    private List<Transfer> transfers = new ArrayList<>();
    private End end;

    /**
     * Next id to hand out; nodes and transfers share it, and nextId returns the current value and
     * then increments it.
     */
    private int maxNodeId;

    public long getDefId() {
        return defId;
    }

    public void setDefId(long defId) {
        this.defId = defId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Start getStart() {
        return start;
    }

    public void setStart(Start start) {
        this.start = start;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        this.transfers = transfers;
    }

    public End getEnd() {
        return end;
    }

    public void setEnd(End end) {
        this.end = end;
    }

    public int getMaxNodeId() {
        return maxNodeId;
    }

    public void setMaxNodeId(int maxNodeId) {
        this.maxNodeId = maxNodeId;
    }

    /**
     * Linear search over transfers; an unknown id throws KDBizException rather than returning
     * null.
     */
    public Transfer findTransferById(int id) {
        for (Transfer t : this.transfers) {
            if (t.getId() == id) {
                return t;
            }
        }

        throw new KDBizException(Errors.idNotExisted("连线", id));
    }

    /**
     * Searches only actions, so the start and end ids also throw here; findNodeById covers those
     * two as well.
     */
    public Action findActionById(int id) {
        for (Action action : this.actions) {
            if (action.getId() == id) {
                return action;
            }
        }
        throw new KDBizException(Errors.idNotExisted("操作", id));
    }

    /**
     * Builds the minimal flow start -> transfer -> end. With maxNodeId at 0, start gets id 0, end
     * gets 1 and the transfer gets 2, leaving maxNodeId at 3.
     */
    public Flow initNewFlow() {
        this.start = new Start();
        start.setId(nextId());

        this.end = new End();
        end.setId(nextId());

        Transfer transfer = new Transfer();
        transfer.setId(nextId());
        this.transfers.add(transfer);

        start.addOutTransfer(transfer);
        end.addInTransfer(transfer);
        return this;
    }

    public int nextId() {
        return this.maxNodeId++;
    }

    /**
     * Returns null when the node has no incoming transfer; otherwise it resolves the first
     * in-transfer id, which the chain methods treat as the node's only predecessor link.
     */
    public Transfer firstInTransfer(Node node) {
        if (node.getTransferInList().isEmpty()) {
            return null;
        }
        int transferId = node.getTransferInList().get(0);
        return this.findTransferById(transferId);
    }

    public Transfer firstOutTransfer(Node node) {
        if (node.getTransferOutList().isEmpty()) {
            return null;
        }
        int transferId = node.getTransferOutList().get(0);
        return this.findTransferById(transferId);
    }

    /**
     * Takes its id from the same counter as nodes, through a post-increment just like nextId.
     */
    public Transfer createTransfer() {
        Transfer t = new Transfer();
        t.setId(this.maxNodeId++);
        transfers.add(t);
        return t;
    }

    public MessageAction createMessageAction() {
        MessageAction action = new MessageAction();
        this.createAction(action);
        return action;
    }

    public LLMAction createLLMAction() {
        LLMAction action = new LLMAction();
        // Unlike appendLLMAction and insertLLMAction, this factory turns streaming on.
        action.setStream(true);
        this.createAction(action);
        return action;
    }

    public JavaPluginAction createJavaPluginAction() {
        JavaPluginAction action = new JavaPluginAction();
        this.createAction(action);
        return action;
    }

    /**
     * Registers the action under the next counter id but links no transfers, so it stays
     * unconnected until, for example, newBranchAction or the FlowDesignMode transfer methods link
     * it.
     */
    public void createAction(Action action) {
        action.setId(this.maxNodeId++);
        this.actions.add(action);
    }

    /**
     * Picks the action class for a designer node type: Llm gives a streaming LLMAction, CusOption
     * and PresetOption give a JavaPluginAction, Message gives a MessageAction; any other type
     * yields null and nothing is added.
     */
    private Action createAction(ProcessNodeType nodeType) {

        switch (nodeType) {
            case Llm:
                return createLLMAction();
            case CusOption:
            case PresetOption:
                return createJavaPluginAction();
            case Message:
                return createMessageAction();
            default:
                return null;
        }
    }

    public JavaPluginAction appendJavaPluginAction() {
        JavaPluginAction action = new JavaPluginAction();
        action.setId(this.maxNodeId++);
        this.appendAction(action);
        return action;
    }

    public JavaPluginAction insertJavaPluginAction(Node beforeNode) {
        JavaPluginAction action = new JavaPluginAction();
        action.setId(this.maxNodeId++);
        this.insertNewAction(action, beforeNode);
        return action;
    }

    public LLMAction appendLLMAction() {
        LLMAction action = new LLMAction();
        action.setId(this.maxNodeId++);
        this.appendAction(action);
        return action;
    }

    public LLMAction insertLLMAction(Node beforeNode) {
        LLMAction action = new LLMAction();
        action.setId(this.maxNodeId++);
        this.insertNewAction(action, beforeNode);
        return action;
    }

    public MessageAction appendMessageAction() {
        MessageAction action = new MessageAction();
        action.setId(this.maxNodeId++);
        this.appendAction(action);
        return action;
    }

    public MessageAction insertMessageAction(Node beforeNode) {
        MessageAction action = new MessageAction();
        action.setId(this.maxNodeId++);
        this.insertNewAction(action, beforeNode);
        return action;
    }

    /**
     * Inserts the action just before the end node; end must be set, as initNewFlow does, or this
     * throws FLOW_NOT_INIT.
     */
    public void appendAction(Action action) {
        if (end == null) {
            throw new KDBizException(Errors.FLOW_NOT_INIT);
        }

        Node beforeNode = end;
        Transfer transfer = firstInTransfer(beforeNode);

        insertNewAction(action, beforeNode, transfer);
    }

    /**
     * A null beforeNode means the end node, making this the same as appendAction but without its
     * check that end exists.
     */
    public void insertNewAction(Action action, Node beforeNode) {

        if (beforeNode == null) {
            beforeNode = end;
        }

        Transfer transfer = firstInTransfer(beforeNode);

        insertNewAction(action, beforeNode, transfer);
    }


    /**
     * Splices newNode into the link entering beforeNode: that transfer moves onto newNode, and a
     * new transfer from newNode to beforeNode is created. For start -t2-> end with maxNodeId 3,
     * appendLLMAction gives the action id 3 and this adds transfer 4, giving start -t2-> action3
     * -t4-> end.
     */
    public void insertNewAction(Action newNode, Node beforeNode, Transfer transfer) {

        beforeNode.removeInTransfer(transfer);
        newNode.addInTransfer(transfer);

        Transfer nextTransfer = new Transfer();
        nextTransfer.setId(nextId());
        this.transfers.add(nextTransfer);

        newNode.addOutTransfer(nextTransfer);
        beforeNode.addInTransfer(nextTransfer);

        this.actions.add(newNode);

    }

    /**
     * Moves the action one step towards start by swapping it with the action feeding its first
     * in-transfer; nothing happens when that predecessor is start.
     */
    public void upNode(int nodeId) {
        Node next = this.findActionById(nodeId);
        Transfer commonTransfer = this.firstInTransfer(next);

        if (commonTransfer.getFromNodeId() == this.start.getId()) {
            return;
        }

        Node first = this.findActionById(commonTransfer.getFromNodeId());

        switchNodes(first, next, commonTransfer);

    }

    /**
     * Moves the action one step towards end by swapping it with the action its first out-transfer
     * leads to; nothing happens when that successor is end.
     */
    public void downNode(int nodeId) {
        Node first = this.findActionById(nodeId);
        Transfer commonTransfer = this.firstOutTransfer(first);

        if (commonTransfer.getToNodeId() == this.end.getId()) {
            return;
        }

        Node next = this.findActionById(commonTransfer.getToNodeId());

        switchNodes(first, next, commonTransfer);

    }


    /**
     * For the chain A -in1-> first -common-> next -out2-> B, rewrites both nodes' link lists so
     * that next holds in1 and common while first holds common and out2, putting next before first.
     * The clear() calls drop any other transfers these two nodes held.
     */
    public void switchNodes(Node first, Node next, Transfer commonTransfer) {

        Transfer outTransfer2 = firstOutTransfer(next);
        Transfer inTransfer1 = firstInTransfer(first);

        next.getTransferInList().clear();
        next.getTransferOutList().clear();

        next.addInTransfer(inTransfer1);
        next.addOutTransfer(commonTransfer);

        first.getTransferInList().clear();
        first.getTransferOutList().clear();

        first.addInTransfer(commonTransfer);
        first.addOutTransfer(outTransfer2);
    }


    /**
     * Removes an action from a linear chain and bridges the gap: the successor's incoming list is
     * replaced by the deleted action's in-transfer, and the action's out-transfer is discarded.
     * Returns false for the start or end id or when there are no actions; an id that matches no
     * action throws from findActionById.
     */
    public boolean deleteNode(int nodeId) {

        if (nodeId == this.start.getId() || nodeId == this.end.getId()) {
            return false;
        }

        if (this.actions.isEmpty()) {
            return false;
        }

        Action action = this.findActionById(nodeId);
        if (action == null) {
            return false;
        }

        Transfer inTransfer = firstInTransfer(action);
        Transfer outTransfer = firstOutTransfer(action);

        Node next;
        if (outTransfer.getToNodeId() == this.end.getId()) {
            next = this.end;
        } else {
            next = this.findActionById(outTransfer.getToNodeId());
        }

        next.getTransferInList().clear();
        next.addInTransfer(inTransfer);


        for (int index = 0; index < this.actions.size(); index++) {
            if (this.actions.get(index).getId() == nodeId) {
                this.actions.remove(index);
                break;
            }
        }

        for (int index = 0; index < this.transfers.size(); index++) {
            if (this.transfers.get(index).getId() == outTransfer.getId()) {
                this.transfers.remove(index);
                break;
            }
        }

        return true;
    }

    /**
     * Returns actions in chain order, found by following first out-transfers from start until a
     * transfer reaches end, not in the order of the actions list. With no actions it returns an
     * immutable empty list.
     */
    public List<Action> actionList() {
        if (this.actions.isEmpty()) {
            return Collections.emptyList();
        }
        List<Action> arrayList = new ArrayList<>(this.actions.size());
        Transfer transfer = firstOutTransfer(this.start);
        while (this.end.getId() != transfer.getToNodeId()) {
            Action action = this.findActionById(transfer.getToNodeId());
            arrayList.add(action);
            transfer = firstOutTransfer(action);
        }

        return arrayList;
    }

    /**
     * Checks start and end first, then actions; an unknown id throws.
     */
    public Node findNodeById(int nodeId) {
        if (nodeId == this.start.getId()) {
            return this.start;
        } else if (nodeId == this.end.getId()) {
            return this.end;
        } else {
            return this.findActionById(nodeId);
        }
    }


    /**
     * Adds a parallel path fromNode -> action -> endNode with two new transfers and leaves
     * existing links in place; it does not add the action to the actions list.
     */
    public void newBranchAction(Action action, Node fromNode, Node endNode) {
        Transfer transfer1 = this.createTransfer();
        fromNode.addOutTransfer(transfer1);
        action.addInTransfer(transfer1);

        Transfer transfer2 = this.createTransfer();
        action.addOutTransfer(transfer2);
        endNode.addInTransfer(transfer2);
    }


    /**
     * Collects every node reachable backwards through in-transfers, depth first, start included;
     * for the start id the list is empty.
     */
    public List<Node> allUpNodes(int nodeId) {
        List<Node> nodes = new ArrayList<>();
        if (nodeId == this.start.getId()) {
            return nodes;
        }
        Node node = this.findNodeById(nodeId);
        allUpNodes(node, nodes);
        return nodes;
    }

    private void allUpNodes(Node node, List<Node> nodes) {

        for (int inTransferId : node.getTransferInList()) {

            Transfer transfer = this.findTransferById(inTransferId);
            int fromNodeId = transfer.getFromNodeId();
            Node upNode = findNodeById(fromNodeId);

            // Skipping nodes already collected keeps shared ancestors from repeating and stops
            // endless recursion on a loop in the graph.
            if (nodes.contains(upNode)) {
                continue;
            }

            nodes.add(upNode);

            // Start has no predecessors, so the recursion stops there.
            if (fromNodeId != this.start.getId()) {
                allUpNodes(upNode, nodes);
            }
        }
    }


    /**
     * Collects every node reachable forwards through out-transfers, depth first, end included; for
     * the end id the list is empty.
     */
    public List<Node> getAllChildNodes(int nodeId) {
        List<Node> nodes = new ArrayList<>();
        if (nodeId == this.end.getId()) {
            return nodes;
        }
        Node node = this.findNodeById(nodeId);
        allDownNodes(node, nodes);
        return nodes;
    }


    public void allDownNodes(Node node, List<Node> nodes) {

        List<Integer> transferOutList = node.getTransferOutList();
        for (int outTransferId : transferOutList) {
            Transfer transfer = this.findTransferById(outTransferId);
            Node downNode = findNodeById(transfer.getToNodeId());

            if (nodes.contains(downNode)) {
                continue;
            }

            nodes.add(downNode);

            // End is added but not descended into; the test is on node type, not on the flow's end
            // id.
            if (downNode.getNodeType() != ProcessNodeType.End) {
                allDownNodes(downNode, nodes);
            }
        }
    }


    /**
     * Gathers every transfer reachable forwards from the node, not descending past End nodes; the
     * list is empty for the end id.
     */
    public List<Transfer> getAllChildTransfers(int nodeId) {
        List<Transfer> transferList = new ArrayList<>();

        if (nodeId == this.end.getId()) {
            return transferList;
        }
        Node node = this.findNodeById(nodeId);
        allDownTransfers(node, transferList);

        return transferList;
    }

    private void allDownTransfers(Node node, List<Transfer> transfers) {
        List<Integer> transferOutList = node.getTransferOutList();
        for (int outTransferId : transferOutList) {
            Transfer transfer = this.findTransferById(outTransferId);

            if (transfers.contains(transfer)) {
                continue;
            }

            transfers.add(transfer);

            Node downNode = findNodeById(transfer.getToNodeId());
            if (downNode.getNodeType() != ProcessNodeType.End) {
                allDownTransfers(downNode, transfers);
            }
        }
    }

    /**
     * Detaches the transfer from both endpoint nodes and drops it from transfers; an unknown
     * transfer id is ignored, but an endpoint id that matches no node throws from findNodeById.
     */
    public void deleteTransferInFlowDesignMode(int transferId) {
        if (!isExistsTransfer(transferId)) {
            return;
        }

        Transfer transferToDelete = this.findTransferById(transferId);

        Node fromNode = this.findNodeById(transferToDelete.getFromNodeId());
        if (fromNode != null) {
            fromNode.removeOutTransfer(transferToDelete);
        }

        Node toNode = this.findNodeById(transferToDelete.getToNodeId());
        if (toNode != null) {
            toNode.removeInTransfer(transferToDelete);
        }

        // 从transfers中删除当前的连线
        this.transfers.removeIf(transfer -> transfer.getId() == transferToDelete.getId());
    }

    public void deleteTransfersInFlowDesignMode(List<Integer> transferIds) {
        for (int transferId : transferIds) {
            this.deleteTransferInFlowDesignMode(transferId);
        }
    }

    /**
     * Removes a node and all its in and out transfers from an arbitrary graph, leaving its
     * neighbours unlinked rather than bridged; unknown ids and the start and end ids are ignored.
     */
    public void deleteNodeInFlowDesignMode(int nodeId) {
        if (!isExistsNode(nodeId)) {
            return;
        }

        if (nodeId == this.start.getId() || nodeId == this.end.getId()) {
            return;
        }

        Node nodeToDelete = this.findNodeById(nodeId);

        // 删除当前节点的所有分支线
        List<Integer> listInTransferIds = new ArrayList<>(nodeToDelete.getTransferInList());
        // Iterates over copies because each transfer deletion calls removeInTransfer or
        // removeOutTransfer on this same node.
        for (int inTransferId : listInTransferIds) {
            this.deleteTransferInFlowDesignMode(inTransferId);
        }

        List<Integer> listOutTransferIds = new ArrayList<>(nodeToDelete.getTransferOutList());
        for (int outTransferId : listOutTransferIds) {
            this.deleteTransferInFlowDesignMode(outTransferId);
        }

        // 从actions中删除当前节点
        this.actions.removeIf(action -> action.getId() == nodeToDelete.getId());
    }

    public void deleteNodesInFlowDesignMode(List<Integer> nodeIds) {
        for (int nodeId : nodeIds) {
            deleteNodeInFlowDesignMode(nodeId);
        }
    }

    /**
     * Ids come from the given nodes and overwrite the counter id. maxNodeId only moves forward,
     * past the highest id seen: ids 10 then 7 leave it at 11 or more. Types without an action are
     * skipped.
     */
    public void appendNewNodesInFlowDesignMode(List<Node> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            // createAction already adds the action to actions under a counter id, which the next
            // lines overwrite with the designer's id.
            Action newAction = this.createAction(node.getNodeType());
            if (newAction != null) {
                newAction.setId(node.getId());
                this.setMaxNodeId(Math.max(this.getMaxNodeId(), node.getId() + 1));
                newAction.setName(node.getName());
                newAction.setType(node.getType());
                newAction.setPostion(node.getPostion());
                // The node's transfer id lists are passed straight through; the transfers
                // themselves are added separately, for example by
                // appendNewTransfersInFlowDesignMode.
                newAction.setTransferInList(node.getTransferInList());
                newAction.setTransferOutList(node.getTransferOutList());
            }
        }
    }

    /**
     * Each transfer keeps its given id, and maxNodeId stays past the highest one. Both end nodes must
     * already exist or findNodeById throws.
     */
    public void appendNewTransfersInFlowDesignMode(List<Transfer> transfers) {
        for (int i = 0; i < transfers.size(); i++) {
            Transfer transfer = transfers.get(i);
            // createTransfer adds the transfer to the list under a counter id first, so the
            // following setId replaces that id.
            Transfer newTransfer = this.createTransfer();
            newTransfer.setId(transfer.getId());
            this.setMaxNodeId(Math.max(this.getMaxNodeId(), transfer.getId() + 1));
            newTransfer.setFromNodeId(transfer.getFromNodeId());
            newTransfer.setToNodeId(transfer.getToNodeId());

            Node fromNode = this.findNodeById(newTransfer.getFromNodeId());
            fromNode.addOutTransfer(newTransfer);
            Node toNode = this.findNodeById(newTransfer.getToNodeId());
            toNode.addInTransfer(newTransfer);
        }
    }


    public List<ProcessNode> allUpProcessNodes(int nodeId) {
        return this.allUpProcessNodes(nodeId, false);
    }

    /**
     * Returns upstream nodes as ProcessNode values. With includeSelfNode the node itself is
     * appended when it is not already among its ancestors; without it, the node is removed if a
     * loop made it its own ancestor.
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId, boolean includeSelfNode) {

        Node selfNode = this.findNodeById(nodeId);
        List<Node> nodeList = this.allUpNodes(nodeId);

        int count = includeSelfNode ? nodeList.size() + 1 : nodeList.size();
        List<ProcessNode> processNodeList = new ArrayList<>(count);

        if (includeSelfNode && !nodeList.contains(selfNode)) {
            nodeList.add(selfNode);
        }

        if (!includeSelfNode) {
            nodeList.removeIf(node -> node.getId() == selfNode.getId());
        }

        for (Node node : nodeList) {
            ProcessNode processNode = ProcessNode.parse(node);
            processNodeList.add(processNode);
        }

        return processNodeList;
    }

    /**
     * Any exception from the lookup, such as the KDBizException for an unknown id, yields false.
     */
    public boolean isExistsNode(int nodeId) {
        try {
            return this.findNodeById(nodeId) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Same pattern for transfers, so an unknown id gives false instead of an exception.
     */
    public boolean isExistsTransfer(int transferId) {
        try {
            return this.findTransferById(transferId) != null;
        } catch (Exception ex) {
            return false;
        }
    }
}
