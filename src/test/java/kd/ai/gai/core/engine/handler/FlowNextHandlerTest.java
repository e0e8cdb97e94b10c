/*
 * Tests how the flow engine picks the next node. execCondition checks a condition's rows against
 * the variables cached for a node, and nextNode picks which outgoing transfer of a node to follow.
 * Before each test, nodeData gives the tests a context and a fresh flow, and caches age "10",
 * limit "9" and name "Ann" at node 0. The helpers row, condition and holds build one-row TEXT
 * conditions, so each assertion reads as a single comparison.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Condition.Operator;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.exception.KDBizException;

class FlowNextHandlerTest {

    private final FlowNextHandler handler = new FlowNextHandler();
    private Context context;
    private Flow flow;

    @BeforeEach
    void nodeData() {
        HostTestSupport.boot();
        context = HostTestSupport.context(SLIDEENV.ASSISTANT);
        flow = new Flow().initNewFlow();
        // The flow id is one of the keys of the cached node data below, so it must be set before
        // setFlowNodeData is called.
        flow.setId(System.nanoTime());
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), flow.getId(), 0,
                Map.of("age", "10", "limit", "9", "name", "Ann"));
    }

    private static Condition.Row row(String var, Operator op, String text) {
        Condition.Row row = new Condition.Row();
        row.setLeftVarName(var);
        row.setOperator(op);
        // TEXT takes the right side as the literal text, while a PARAM row reads it from another
        // node variable named by rightVarName.
        row.setValueType(Condition.ValueType.TEXT);
        row.setText(text);
        return row;
    }

    private static Condition condition(Condition.Row... rows) {
        Condition condition = new Condition();
        condition.setName("c");
        condition.setConditionRows(List.of(rows));
        return condition;
    }

    private boolean holds(String var, Operator op, String text) {
        return handler.execCondition(context, flow, condition(row(var, op, text)));
    }

    @Test
    void eachOperatorComparesNumbersAsNumbersAndAMissingVariableIsNull() {
        // The values are stored as strings, so GT only holds here because it compares them as
        // numbers: 10 > 9 is true, but as text "10" sorts before "9".
        assertTrue(holds("age", Operator.GT, "9"));
        assertFalse(holds("age", Operator.GT, "10"));
        assertTrue(holds("age", Operator.GET, "10"));
        assertTrue(holds("age", Operator.LT, "11"));
        assertFalse(holds("age", Operator.LET, "9"));
        assertTrue(holds("name", Operator.EQ, "Ann"));
        assertTrue(holds("name", Operator.NE, "Bob"));
        assertTrue(holds("name", Operator.ISNOTNULL, null));
        assertFalse(holds("name", Operator.ISNULL, null));
        // A variable missing from the node data reads as null, so ISNULL holds, ISNOTNULL fails,
        // and EQ returns false instead of throwing.
        assertTrue(holds("nothing", Operator.ISNULL, null));
        assertFalse(holds("nothing", Operator.ISNOTNULL, null));
        assertFalse(holds("nothing", Operator.EQ, "Ann"));

        // With PARAM the right side is the variable limit, which is 9, so age 10 > 9 holds and the
        // text argument can stay null.
        Condition.Row param = row("age", Operator.GT, null);
        param.setValueType(Condition.ValueType.PARAM);
        param.setRightVarName("limit");
        assertTrue(handler.execCondition(context, flow, condition(param)));
        // rows are joined with &&
        assertFalse(handler.execCondition(context, flow, condition(param, row("name", Operator.EQ, "Bob"))));
    }

    @Test
    void aHoldingConditionWinsOverAnEarlierPlainTransferAndNoneHoldingIsARunError() {
        // The test relies on the start node's outgoing transfers being listed in creation order:
        // index 0 leads to plain and index 1 to branch.
        MessageAction plain = flow.appendMessageAction();
        MessageAction branch = new MessageAction();
        flow.createAction(branch);
        flow.newBranchAction(branch, flow.getStart(), flow.getEnd());
        List<Integer> outs = flow.getStart().getTransferOutList();
        flow.findTransferById(outs.get(1)).setCondition(condition(row("name", Operator.EQ, "Ann")));
        // Node 0 is the node whose data nodeData cached, so the branch condition reads name "Ann"
        // from there and holds.
        assertEquals(branch.getId(), handler.nextNode(context, flow, 0).getId());

        flow.findTransferById(outs.get(1)).setCondition(condition(row("name", Operator.EQ, "Bob")));
        // When the branch condition fails, the transfer with no condition is taken.
        assertEquals(plain.getId(), handler.nextNode(context, flow, 0).getId());

        // Both transfers now have conditions and neither holds (age 10 is not below 5, and name is
        // not "Bob"), so nextNode throws. Only the error code is compared, so the argument given
        // to flowRunError does not matter.
        flow.findTransferById(outs.get(0)).setCondition(condition(row("age", Operator.LT, "5")));
        KDBizException e = assertThrows(KDBizException.class, () -> handler.nextNode(context, flow, 0));
        assertEquals(Errors.flowRunError("x").getCode(), e.getErrorCode().getCode());
    }
}
