package kd.ai.gai.core;

import java.nio.charset.StandardCharsets;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FlowJobs;
import host.GaiHost;
import kd.ai.aicc.AiccServiceStandIn;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.privacy.PrivacyAgreementService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/** The host's part for tests: in-memory database, the registered services, a signed-in user, seed rows. */
public final class HostTestSupport {

    private static boolean seeded;
    private static long nextUser = 7000;

    /** What a caller of an async prompt call gets back, collected in order. */
    public static class Received extends LLMParsedMessage {
    }

    public static final List<Received> RECEIVED = new CopyOnWriteArrayList<>();

    public static class Collector implements IActionCallBack<Received> {
        @Override
        public void callback(Received message) {
            RECEIVED.add(message);
        }
    }

    /** The AICC stand-in, keeping each request and each stop it gets. */
    public static class RecordingAicc extends AiccServiceStandIn {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public final List<Long> stopped = new CopyOnWriteArrayList<>();

        @Override
        public Map<String, String> syncService(Map<String, String> ctx, String serviceNumber, String paramJson) {
            requests.add(paramJson);
            return super.syncService(ctx, serviceNumber, paramJson);
        }

        @Override
        public Map<String, String> asyncService(Map<String, String> ctx, String serviceNumber, String paramJson) {
            requests.add(paramJson);
            return super.asyncService(ctx, serviceNumber, paramJson);
        }

        @Override
        public void stopStream(Long taskId) {
            stopped.add(taskId);
            super.stopStream(taskId);
        }
    }

    private HostTestSupport() {
    }

    /**
     * Boots once per JVM and seeds the README's example seed files (examples/seed*.json) and J2's city guide flow
     * (process 16201); each call sets user 1 of tenant "tenant".
     */
    public static synchronized void boot() {
        GaiHost.registerServices();
        RequestContext rc = RequestContext.create(false);
        rc.setTenantId("tenant");
        rc.setTenantCode("tenant");
        rc.setAccountId("1");
        rc.setUserId("1");
        rc.setOrgId(100000L);
        if (!seeded) {
            try {
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get("examples"))) {
                    for (java.nio.file.Path file : files.filter(f -> f.getFileName().toString().matches("seed.*\\.json")).sorted().toList()) {
                        GaiHost.seed(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            FlowJobs.saveFlow(16201, FlowJobs.cityGuide(new ArrayList<>()));
            seeded = true;
        }
        PushServiceHelper.clear();
        HandlerFactory.registerCallbackHandler(Received.class, Collector.class);
        RECEIVED.clear();
    }

    /** Signs in a new user of a new tenant, who has signed no privacy agreement yet; the user's id. */
    public static synchronized long newUser() {
        long user = nextUser++;
        RequestContext.get().setTenantId("t" + user);
        RequestContext.get().setUserId(String.valueOf(user));
        return user;
    }

    /** The current user signs the tenant's and the user's privacy agreements. */
    public static void signPrivacy() {
        long user = RequestContext.get().getCurrUserId();
        PrivacyAgreementService.signTenantPrivacyAgreement(RequestContext.get().getTenantId(), user, true);
        PrivacyAgreementService.signUserPrivacyPolicy(user, true);
    }

    /** Puts a recording AICC stand-in in the registry (boot puts the plain one back). */
    public static RecordingAicc recordAicc() {
        RecordingAicc aicc = new RecordingAicc();
        DispatchServiceHelper.register("ai", "aicc", "AiccService", aicc);
        return aicc;
    }

    /** A page's context in the environment, with its own chat session; the session id is also its page id. */
    public static Context context(SLIDEENV env) {
        String chatSessionId = env.name().toLowerCase() + "-" + System.nanoTime();
        return Context.create(env, chatSessionId, "root", 0L, chatSessionId, "biz", null);
    }

    /** A prompt call as a page makes it; an async call's pieces come back to RECEIVED. */
    public static Result prompt(Context context, long promptId, boolean sync, boolean stream, String input) {
        Received callback = new Received();
        callback.setParseOutput(true);
        return prompt(context, promptId, sync, stream, input, callback);
    }

    public static Result prompt(Context context, long promptId, boolean sync, boolean stream, String input, LLMParsedMessage callback) {
        LLMMessage message = new LLMMessage();
        message.setPromptId(promptId);
        message.setSync(sync);
        message.setStream(stream);
        message.setUserInput(input);
        message.setParamMap(new HashMap<>());
        message.setCallbackMessage(callback);
        return HandlerFactory.runHandler(context, message);
    }

    /** Starts a process from a side panel page whose chat session (and page) is the given id. */
    public static Result startFlow(String chatSessionId, long processId, Map<String, String> params, String input) {
        Context context = Context.create(SLIDEENV.ASSISTANT, chatSessionId, "root", 0L, chatSessionId, "biz", null);
        StartFlowMessage message = new StartFlowMessage();
        message.setChatSessionId(chatSessionId);
        message.setProcessId(processId);
        message.setInParams(params);
        message.setUserInput(input);
        return HandlerFactory.runHandler(context, message);
    }

    /** The flow's result as cached for its caller, waited for. */
    public static Result flowResult(String chatSessionId, long processId) throws InterruptedException {
        String key = chatSessionId + "_" + processId;
        await(() -> FlowCacheData.getCache(chatSessionId, key) != null);
        return JSON.parseObject(FlowCacheData.getCache(chatSessionId, key), Result.class);
    }

    /** The actions pushed to a page, in order. */
    public static List<JSONObject> pushedActions(String pageId) {
        List<JSONObject> actions = new ArrayList<>();
        for (PushMessage push : PushServiceHelper.getPushed()) {
            JSONObject form = JSON.parseArray(push.getContent()).getJSONObject(0).getJSONArray("p").getJSONObject(0);
            if (pageId.equals(form.getString("pageId"))) {
                form.getJSONArray("actions").getJSONObject(0).getJSONArray("p").getJSONObject(0).getJSONObject("v")
                        .getJSONArray("actionList").forEach(a -> actions.add((JSONObject) a));
            }
        }
        return actions;
    }

    /** The types of the actions pushed to a page, in order. */
    public static List<String> pushedTypes(String pageId) {
        return pushedActions(pageId).stream().map(a -> a.getString("type")).toList();
    }

    /** Waits until the condition holds, at most 5 s (async LLM pieces come from another thread). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
