/*
 * A flow whose single operation node fails ends at once. startFlow returns END with code
 * ai.gai.20004, the session gets the pushes waiting, error and waitingDone, and the result is
 * cached under the session id plus "_16212".
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FlowJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;

class FlowErrorHandlerTest {

    @Test
    void failingNodeEndsTheFlowAtOnceWithTheErrorPushAndCachedResult() {
        HostTestSupport.boot();
        FlowJobs.saveFlow(16212, FlowJobs.singleOperation(16101, new String[]{"ids"}, new String[]{"ids1"}, new ArrayList<>()));
        String cs = "err-" + System.nanoTime();
        // DyRepo without ids fails; the caller gets the ended flow's result, not a running one to wait for
        Result result = HostTestSupport.startFlow(cs, 16212, Map.of(), "");
        assertEquals(Result.Status.END, result.getStatus());
        assertEquals("ai.gai.20004", result.getErrorCode().getCode());
        assertEquals(List.of("waiting", "error", "waitingDone"), HostTestSupport.pushedTypes(cs));
        assertTrue(FlowCacheData.getCache(cs, cs + "_16212").contains("ai.gai.20004"));
    }
}
