/*
 * Checks trace logging for a flow run, for sync prompt calls, and for agent step and event logs
 * saved through TraceLogService. The logs are read back through MonitorServiceHelper by chat
 * session id or by trace id, and through SessionLogUtil by session id. Each test boots the host
 * itself, and the first two use their own chat session, so their trace counts include only their
 * own calls.
 */
package kd.ai.gai.core.trace.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.agent.TraceLogService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;

class TraceUtilTest {

    @Test
    void flowRunAndItsLlmStepAreTracedAndReadBack() throws InterruptedException {
        HostTestSupport.boot();
        String cs = "trace-" + System.nanoTime();
        // Starts flow 16201 with ids 11,22 and a JSON input; flowResult is read before the logs
        // are queried.
        HostTestSupport.startFlow(cs, 16201, Map.of("ids", "11,22"), "{\"city\": \"Paris\"}");
        HostTestSupport.flowResult(cs, 16201);

        JSONObject logs = MonitorServiceHelper.queryStepLogsByChatSessionId(cs);
        JSONArray traces = logs.getJSONArray("traces");
        // The whole flow run is recorded as a single trace.
        assertEquals(1, traces.size());
        JSONArray steps = traces.getJSONObject(0).getJSONArray("steps");
        List<String> nodes = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            nodes.add(step.getString("steptype") + "@" + step.getString("gptprocessnodename"));
            // Every step has a latency of zero or more and carries the flow id 16201.
            assertTrue(step.getBigDecimal("latency").signum() >= 0, step.toJSONString());
            assertEquals(16201L, step.getLongValue("gptprocessid"));
        }
        assertEquals(5, nodes.size(), nodes.toString());
        // The third step's output is the flow's JSON input, unchanged.
        assertEquals("{\"city\": \"Paris\"}", steps.getJSONObject(2).getString("stepoutput"));
        // The fifth step splits the ids text 11,22 into ids1 = 11 and ids2 = ,22, so the second
        // part keeps the comma.
        assertEquals("{\"ids1\":\"11\",\"ids2\":\",22\"}", steps.getJSONObject(4).getString("stepoutput"));

        long traceId = traces.getJSONObject(0).getLongValue("traceid");
        // The trace view for that trace id lists the same five steps. For the third step, its
        // second log holds the JSON input as content.
        JSONArray view = MonitorServiceHelper.queryTraceLogs(traceId).getJSONArray("list");
        assertEquals(5, view.size());
        assertEquals("{\"city\": \"Paris\"}", view.getJSONObject(2).getJSONArray("logs").getJSONObject(1).getString("content"));
        // The session detail counts one trace for the session the flow ran in.
        assertEquals(1, SessionLogUtil.querySessionDetail(logs.getLongValue("sessionid")).getIntValue("tracenum"));
    }

    @Test
    void eachSyncPromptCallIsOneTraceWithItsStepsInOrder() {
        HostTestSupport.boot();
        Context context = HostTestSupport.context(SLIDEENV.ASSISTANT);
        for (String input : List.of("What is the capital of France?", "And Spain?", "And Italy?")) {
            // Three sync calls of prompt 601 in the same assistant context.
            HostTestSupport.prompt(context, 601, true, false, input);
        }
        JSONArray traces = MonitorServiceHelper.queryStepLogsByChatSessionId(context.getChatSessionId()).getJSONArray("traces");
        assertEquals(3, traces.size());
        Set<Long> traceIds = new HashSet<>();
        for (int i = 0; i < traces.size(); i++) {
            traceIds.add(traces.getJSONObject(i).getLongValue("traceid"));
            List<String> types = traces.getJSONObject(i).getJSONArray("steps").stream()
                    .map(step -> ((JSONObject) step).getString("steptype")).toList();
            // Each call is traced as vector-retriever, prompt and generation steps, in that order.
            assertEquals(List.of("vector-retriever", "prompt", "generation"), types);
        }
        // Three distinct trace ids show that no call shared a trace with another.
        assertEquals(3, traceIds.size());
    }

    @Test
    void anAgentStepOrEventLogWithoutIdsIsSavedUnderNewOnes() {
        HostTestSupport.boot();
        StepLog step = new StepLog();
        step.setChatSessionId("agent-trace-" + System.nanoTime());
        // A step log that holds only a chat session id is saved under new positive session, trace
        // and step ids.
        StepLogResult saved = (StepLogResult) TraceLogService.saveStepLog(step).getData();
        assertTrue(saved.getSessionId() > 0 && saved.getTraceId() > 0 && saved.getStepId() > 0);
        EventLog event = new EventLog();
        event.setChatSessionId(step.getChatSessionId());
        // An event log for the same chat session likewise gets a new positive event id.
        assertTrue(((EventLogResult) TraceLogService.saveEventLog(event).getData()).getEventId() > 0);
    }
}
