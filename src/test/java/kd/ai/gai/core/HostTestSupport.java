package kd.ai.gai.core;

import java.nio.charset.StandardCharsets;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.GaiHost;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/** The host's part for tests: in-memory database, the registered services, a signed-in user, seed rows. */
public final class HostTestSupport {

    private static boolean seeded;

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

    private HostTestSupport() {
    }

    /** Boots once per JVM and seeds the README's example seed files (examples/seed*.json); each call sets user 1 of tenant "tenant". */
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
            seeded = true;
        }
        PushServiceHelper.clear();
        HandlerFactory.registerCallbackHandler(Received.class, Collector.class);
        RECEIVED.clear();
    }

    /** Waits until the condition holds, at most 5 s (async LLM pieces come from another thread). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
