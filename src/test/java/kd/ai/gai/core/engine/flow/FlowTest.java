/*
 * Exercises Flow's editing of its action chain and its upstream walk. Tests build a flow with
 * initNewFlow and the append, insert and create calls. They then compare id orders from
 * actionList, or the ancestors from allUpProcessNodes. In these flows id 0 has no ancestors of its
 * own and shows up as an ancestor of the actions.
 */
package kd.ai.gai.core.engine.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.ProcessNode;

class FlowTest {

    /**
     * Maps nodes to ids so they can be compared with List.of.
     */
    private static List<Integer> ids(List<? extends Node> nodes) {
        return nodes.stream().map(Node::getId).collect(Collectors.toList());
    }

    /**
     * Upstream ids in the order allUpProcessNodes returns them; self asks for the start node to be
     * included.
     */
    private static List<Integer> up(Flow flow, int nodeId, boolean self) {
        return flow.allUpProcessNodes(nodeId, self).stream().map(ProcessNode::getId).collect(Collectors.toList());
    }

    @Test
    void nodesAreAppendedInsertedMovedAndDeletedAlongTheChain() {
        Flow flow = new Flow().initNewFlow();
        LLMAction llm = flow.appendLLMAction();
        JavaPluginAction op = flow.appendJavaPluginAction();
        // insertMessageAction(op) places the new node just before op, giving llm, msg, op, note.
        MessageAction msg = flow.insertMessageAction(op);
        MessageAction note = flow.appendMessageAction();
        assertEquals(List.of(llm.getId(), msg.getId(), op.getId(), note.getId()), ids(flow.actionList()));

        // upNode swaps op with its predecessor msg.
        flow.upNode(op.getId());
        assertEquals(List.of(llm.getId(), op.getId(), msg.getId(), note.getId()), ids(flow.actionList()));
        // Moving the first action up and the last one down leaves the order unchanged, as the next
        // assertion shows.
        flow.upNode(llm.getId());
        flow.downNode(note.getId());
        assertEquals(List.of(llm.getId(), op.getId(), msg.getId(), note.getId()), ids(flow.actionList()));

        flow.deleteNode(op.getId());
        assertFalse(flow.isExistsNode(op.getId()));
        assertEquals(List.of(llm.getId(), msg.getId(), note.getId()), ids(flow.actionList()));
        // After the delete, note's ancestors run nearest first: msg, then llm, then 0.
        assertEquals(List.of(msg.getId(), llm.getId(), 0), up(flow, note.getId(), false));
    }

    @Test
    void upstreamWalkVisitsEachAncestorOnceThroughBranchesAndLoops() {
        Flow flow = new Flow().initNewFlow();
        MessageAction a = flow.appendMessageAction();
        MessageAction b = flow.appendMessageAction();
        // side is created with createAction rather than appended, so it enters the chain only
        // through the branch.
        MessageAction side = new MessageAction();
        flow.createAction(side);
        flow.newBranchAction(side, a, b);
        // a loop back from b to a
        Transfer back = flow.createTransfer();
        // The new transfer is wired from both ends, out of b and into a, to form the loop.
        b.addOutTransfer(back);
        a.addInTransfer(back);

        // Each ancestor appears once even though the loop leads back into b's own upstream.
        assertEquals(List.of(a.getId(), 0, side.getId()), up(flow, b.getId(), false));
        // With self, b is not listed first but where the walk reaches it again, after 0.
        assertEquals(List.of(a.getId(), 0, b.getId(), side.getId()), up(flow, b.getId(), true));
        // through the loop each node is its own ancestor: left out without self, kept once with it
        assertEquals(List.of(0, b.getId(), side.getId()), up(flow, a.getId(), false));
        assertEquals(List.of(0, b.getId(), a.getId(), side.getId()), up(flow, a.getId(), true));
        // Walking up from id 0 yields an empty list.
        assertEquals(List.of(), up(flow, 0, false));
    }
}
