/*
 * Tests a flow called through ProcessHelper, first as the API sees it and then with the flow run
 * by hand. boot saves flow 16212 as one operation that splits ids into ids1 and ids2 before each
 * test.
 */
package kd.ai.gai.core.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FlowJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.handler.FlowNextHandler;

class ProcessHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        HostTestSupport.newUser();
        FlowJobs.saveFlow(16212, FlowJobs.singleOperation(16101, new String[]{"ids"}, new String[]{"ids1", "ids2"}, new ArrayList<>()));
    }

    @Test
    void apiCallEndsInTheRefusalAndBehindTheCheckTheFlowResultReachesTheCaller() throws InterruptedException {
        // The new user has signed nothing, so the call ends with the privacy code and no data.
        Result refused = ProcessHelper.callProcess(16212, "", Map.of("ids", "11,22"));
        assertEquals(Result.Status.END, refused.getStatus());
        assertEquals("ai.gai.50003", refused.getErrorCode().getCode());
        assertNull(refused.getData());

        // behind the licence check: the API context's flow as StartFlowHandler starts it
        Context context = Context.create4API();
        String cs = context.getChatSessionId();
        Flow flow = FlowCacheData.createFlow(cs, 16212);
        // The input has to be cached on the start node before next runs from that node.
        FlowCacheData.setFlowNodeData(cs, flow.getId(), flow.getStart().getId(), Map.of("ids", "11,22"));
        Result result = FlowNextHandler.next(context, flow.getId(), flow.getStart().getId());
        assertEquals(Result.Status.END, result.getStatus());
        // "11,22" splits into "11" and ",22".
        assertEquals(Map.of("ids1", "11", "ids2", ",22"), result.getData());
        // what a caller waiting in another node reads back
        assertEquals(Map.of("ids1", "11", "ids2", ",22"), HostTestSupport.flowResult(cs, 16212).getData());
    }
}
