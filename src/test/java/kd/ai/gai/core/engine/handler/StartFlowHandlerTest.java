package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FlowJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

class StartFlowHandlerTest {

    /** The push types the page got for a chat session, in order. */
    static List<String> pushTypes(String chatSessionId) {
        List<String> types = new ArrayList<>();
        for (PushMessage push : PushServiceHelper.getPushed()) {
            if (push.getContent().contains("\"id\":\"" + chatSessionId + "\"")) {
                Matcher m = Pattern.compile("\"type\":\"(\\w+)\"\\}").matcher(push.getContent());
                while (m.find()) {
                    types.add(m.group(1));
                }
            }
        }
        return types;
    }

    static Result start(String chatSessionId, long processId, Map<String, String> params, String input) {
        Context context = Context.create(SLIDEENV.ASSISTANT, chatSessionId, "root", 0L, "page", "biz", null);
        StartFlowMessage message = new StartFlowMessage();
        message.setChatSessionId(chatSessionId);
        message.setProcessId(processId);
        message.setInParams(params);
        message.setUserInput(input);
        return HandlerFactory.runHandler(context, message);
    }

    @Test
    void flowRunsPromptBranchMessageAndOperationAndCachesItsResult() throws InterruptedException {
        HostTestSupport.boot();
        FlowJobs.saveFlow(16201, FlowJobs.cityGuide(new ArrayList<>()));
        String cs = "j2-" + System.nanoTime();
        Result started = start(cs, 16201, Map.of("ids", "11,22,33"), "{\"city\": \"Paris\"}");
        assertTrue(started.isCallback());
        HostTestSupport.await(() -> FlowCacheData.getCache(cs, cs + "_16201") != null);

        Result result = JSON.parseObject(FlowCacheData.getCache(cs, cs + "_16201"), Result.class);
        assertEquals(Result.Status.END, result.getStatus());
        assertEquals(Map.of("city", "Paris", "ids1", "11", "ids2", ",22,33"), result.getData());
        List<String> types = pushTypes(cs);
        assertEquals("waiting", types.get(0));
        assertEquals(List.of("streamDone", "multiMsg", "waitingDone"), types.subList(types.size() - 3, types.size()));
        assertTrue(types.subList(1, types.size() - 3).stream().allMatch("chat"::equals));
        String page = PushServiceHelper.getPushed().toString();
        assertTrue(PushServiceHelper.getPushed().stream().anyMatch(p -> p.getContent().contains(
                "\"msgList\":[{\"type\":\"text\",\"value\":\"Welcome to\"},{\"type\":\"text\",\"value\":\"Paris\"}]")), page);
    }
}
