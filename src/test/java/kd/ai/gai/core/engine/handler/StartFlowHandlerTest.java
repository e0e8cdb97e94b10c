/*
 * Starts flow 16201 with an ids input and a JSON model reply, expects the start to come back as a
 * callback, and then checks the flow's cached result and the pushes sent to the session.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Result;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

class StartFlowHandlerTest {

    @Test
    void flowRunsPromptBranchMessageAndOperationAndCachesItsResult() throws InterruptedException {
        HostTestSupport.boot();
        String cs = "j2-" + System.nanoTime();
        Result started = HostTestSupport.startFlow(cs, 16201, Map.of("ids", "11,22,33"), "{\"city\": \"Paris\"}");
        // The final result is not in the start's return value; it is read back afterwards with
        // flowResult.
        assertTrue(started.isCallback());

        Result result = HostTestSupport.flowResult(cs, 16201);
        assertEquals(Result.Status.END, result.getStatus());
        // The result merges the keys of the prompt's JSON reply with the two parts of the split
        // ids.
        assertEquals(Map.of("city", "Paris", "ids1", "11", "ids2", ",22,33"), result.getData());
        List<String> types = HostTestSupport.pushedTypes(cs);
        assertEquals("waiting", types.get(0));
        // The pushes open with one waiting and close with streamDone, multiMsg and waitingDone in
        // that order, and only chat pieces come in between.
        assertEquals(List.of("streamDone", "multiMsg", "waitingDone"), types.subList(types.size() - 3, types.size()));
        assertTrue(types.subList(1, types.size() - 3).stream().allMatch("chat"::equals));
        String page = PushServiceHelper.getPushed().toString();
        assertTrue(PushServiceHelper.getPushed().stream().anyMatch(p -> p.getContent().contains(
                "\"msgList\":[{\"type\":\"text\",\"value\":\"Welcome to\"},{\"type\":\"text\",\"value\":\"Paris\"}]")), page);
    }
}
