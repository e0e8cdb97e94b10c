/*
 * Tests stopping a streamed prompt call. streamCall starts prompt 602 async and streamed with a
 * long input and returns its task id. stop runs a StopStreamMessage through
 * HandlerFactory.runHandler and requires code "0". aicc records the stop calls the model service
 * receives, and pieces forwarded to the caller land in RECEIVED.
 */
package kd.ai.gai.core.engine.handler;

import static kd.ai.gai.core.HostTestSupport.RECEIVED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.api.mservice.GaiCallBackService;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.SLIDEENV;

class StopStreamHandlerTest {

    private HostTestSupport.RecordingAicc aicc;
    private Context context;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        aicc = HostTestSupport.recordAicc();
        context = HostTestSupport.context(SLIDEENV.ASSISTANT);
    }

    private String streamCall() {
        return HostTestSupport.prompt(context, 602, false, true, "tell me a long story about a cat and a dog in the garden").getTaskId();
    }

    private void stop(String taskId) {
        StopStreamMessage stop = new StopStreamMessage();
        stop.setTaskId(taskId);
        assertEquals("0", HandlerFactory.runHandler(context, stop).getErrorCode().getCode());
    }

    @Test
    void stopPartWayReachesAiccAndNoMorePiecesComeBack() throws InterruptedException {
        String taskId = streamCall();
        // Waiting for a first piece makes sure the stop lands part-way through the stream.
        HostTestSupport.await(() -> !RECEIVED.isEmpty());
        stop(taskId);
        Thread.sleep(100); // a piece already on its way when the stop came
        // The count taken after the short grace period must not grow during the next 500 ms.
        int piecesAtStop = RECEIVED.size();
        Thread.sleep(500);
        // The task id reaches the model service as a number.
        assertTrue(aicc.stopped.contains(Long.valueOf(taskId)));
        assertTrue(piecesAtStop > 0);
        assertEquals(piecesAtStop, RECEIVED.size());
        // A stopped stream never forwards an end piece.
        assertFalse(RECEIVED.stream().anyMatch(LLMParsedMessage::isEnd));
    }

    @Test
    void aStoppedTaskForwardsNothingNotEvenAnError() throws InterruptedException {
        String taskId = streamCall();
        // The stop comes before any piece has been awaited, so RECEIVED must stay empty whatever
        // notices arrive afterwards.
        stop(taskId);
        // notices that still arrive for the stopped task (a late piece, an error), and a notice AICC marks "stopped"
        GaiCallBackService notify = new GaiCallBackService();
        notify.llmNotify(notice(taskId, "running", "0", "data: {\"result\":\"late\"}"));
        notify.llmNotify(notice(taskId, "running", "500", ""));
        // A notice with status stopped for an id this test never started is dropped as well.
        notify.llmNotify(notice("424242", "stopped", "0", ""));
        Thread.sleep(500);
        assertTrue(RECEIVED.isEmpty());
    }

    private static Map<String, Object> notice(String id, String status, String errCode, String result) {
        Map<String, Object> notice = new HashMap<>();
        notice.put("id", id);
        notice.put("status", status);
        notice.put("errCode", errCode);
        // errMsg is empty only when the code is "0", and result carries text only in the form of a
        // "data: " line.
        notice.put("errMsg", "0".equals(errCode) ? "" : "failed");
        notice.put("result", result);
        notice.put("stream", true);
        notice.put("streamSeqNO", 1);
        return notice;
    }
}
