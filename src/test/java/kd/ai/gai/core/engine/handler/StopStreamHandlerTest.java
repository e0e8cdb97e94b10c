package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.AiccServiceStandIn;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.api.mservice.GaiCallBackService;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.servicehelper.DispatchServiceHelper;

class StopStreamHandlerTest {

    static final List<Long> STOPPED_AT_AICC = new CopyOnWriteArrayList<>();

    private Context context;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        // the AICC stand-in, noting each stopStream it gets
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccServiceStandIn() {
            @Override
            public void stopStream(Long taskId) {
                STOPPED_AT_AICC.add(taskId);
                super.stopStream(taskId);
            }
        });
        HostTestSupport.RECEIVED.clear();
        context = Context.create(SLIDEENV.ASSISTANT, "stop-" + System.nanoTime(), "root", 0L, "page", "biz", null);
    }

    private String streamCall() {
        LLMMessage message = new LLMMessage();
        message.setPromptId(602);
        message.setStream(true);
        message.setUserInput("tell me a long story about a cat and a dog in the garden");
        message.setParamMap(new java.util.HashMap<>());
        message.setCallbackMessage(new HostTestSupport.Received());
        return HandlerFactory.runHandler(context, message).getTaskId();
    }

    private void stop(String taskId) {
        StopStreamMessage stop = new StopStreamMessage();
        stop.setTaskId(taskId);
        assertEquals("0", HandlerFactory.runHandler(context, stop).getErrorCode().getCode());
    }

    @Test
    void stopPartWayReachesAiccAndNoMorePiecesComeBack() throws InterruptedException {
        String taskId = streamCall();
        HostTestSupport.await(() -> !HostTestSupport.RECEIVED.isEmpty());
        stop(taskId);
        Thread.sleep(100); // a piece already on its way when the stop came
        int piecesAtStop = HostTestSupport.RECEIVED.size();
        Thread.sleep(500);
        assertTrue(STOPPED_AT_AICC.contains(Long.valueOf(taskId)));
        assertTrue(piecesAtStop > 0);
        assertEquals(piecesAtStop, HostTestSupport.RECEIVED.size());
        assertFalse(HostTestSupport.RECEIVED.stream().anyMatch(LLMParsedMessage::isEnd));
    }

    @Test
    void aStoppedTaskForwardsNothingNotEvenAnError() throws InterruptedException {
        String taskId = streamCall();
        stop(taskId);
        // notices that still arrive for the stopped task (a late piece, an error), and a notice AICC marks "stopped"
        GaiCallBackService notify = new GaiCallBackService();
        notify.llmNotify(notice(taskId, "running", "0", "data: {\"result\":\"late\"}"));
        notify.llmNotify(notice(taskId, "running", "500", ""));
        notify.llmNotify(notice("424242", "stopped", "0", ""));
        Thread.sleep(500);
        assertTrue(HostTestSupport.RECEIVED.isEmpty());
    }

    private static Map<String, Object> notice(String id, String status, String errCode, String result) {
        Map<String, Object> notice = new HashMap<>();
        notice.put("id", id);
        notice.put("status", status);
        notice.put("errCode", errCode);
        notice.put("errMsg", "0".equals(errCode) ? "" : "failed");
        notice.put("result", result);
        notice.put("stream", true);
        notice.put("streamSeqNO", 1);
        return notice;
    }
}
