/*
 * Checks that a finished model result is sent to the calling app's service, found by its cloud,
 * app, service and method names. callers registers one Caller per app, once for the whole class.
 * Each Caller appends "name errCode status llmValue" to RECEIVED, which is cleared before every
 * test, so comparing lists checks both order and count. deliver builds a
 * MserviceLLMCallbackMessage marked as the end and hands it to HandlerFactory.callback.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.bos.servicehelper.DispatchServiceHelper;

class MserviceLLMHandlerTest {

    static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    /** The calling app's service: notes which registration got the response. */
    public static class Caller {
        private final String name;

        Caller(String name) {
            this.name = name;
        }

        public void onResult(Map<String, Object> response) {
            // The response has errCode and status at its top level, and the model value inside its
            // data map.
            Map<?, ?> data = (Map<?, ?>) response.get("data");
            RECEIVED.add(name + " " + response.get("errCode") + " " + response.get("status") + " " + data.get("llmValue"));
        }
    }

    @BeforeAll
    static void callers() {
        // bos apps are reached without a cloud, isv apps by their factory prefix, others by their cloud
        DispatchServiceHelper.register("base", "bosapp", "ResultService", new Caller("bos"));
        DispatchServiceHelper.register("kdisv", "isvapp", "ResultService", new Caller("isv"));
        DispatchServiceHelper.register("fi", "fiapp", "ResultService", new Caller("fi"));
    }

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        RECEIVED.clear();
    }

    @Test
    void theResultReachesTheCallerByItsCloud() {
        deliver("bos", "bosapp", null, "0", "Paris.");
        deliver("isv", "isvapp", "kdisv", "0", "Paris.");
        deliver("fi", "fiapp", null, "0", "Paris.");
        // Each delivery with code "0" and a value reaches its own caller with status true. Only
        // the isv one sets a prefix, which matches its kdisv registration.
        assertEquals(List.of("bos 0 true Paris.", "isv 0 true Paris.", "fi 0 true Paris."), RECEIVED);
    }

    @Test
    void aFailedOrCodelessPieceReachesTheCallerAsFailure() {
        // A failure code is passed on unchanged, with status false and no value.
        deliver("fi", "fiapp", null, "ai.gai.10001", null);
        // A piece with no code at all arrives as a failure with ai.gai.10006 but still carries its
        // partial value.
        deliver("fi", "fiapp", null, null, "half");
        assertEquals(List.of("fi ai.gai.10001 false null", "fi ai.gai.10006 false half"), RECEIVED);
    }

    private static void deliver(String cloudId, String appId, String prefix, String errCode, String value) {
        MserviceLLMCallbackMessage message = new MserviceLLMCallbackMessage();
        // create4API supplies the session id for a call made through the API rather than from a
        // page.
        message.setChatSessionId(Context.create4API().getChatSessionId());
        message.setTaskId("ms-" + System.nanoTime());
        message.setCloudId(cloudId);
        message.setAppId(appId);
        message.setFactoryQualifiedPrefix(prefix);
        message.setServiceName("ResultService");
        message.setMethodName("onResult");
        message.setErrCode(errCode);
        message.setEnd(true);
        message.setLlmValue(value);
        HandlerFactory.callback(message);
    }
}
