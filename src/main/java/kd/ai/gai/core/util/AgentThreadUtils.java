package kd.ai.gai.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Agent work that may run long, such as one message-queue consumer per chat session (up to its
 * idle timeout). A cached pool gives each running task its own thread, so one session never waits
 * behind another. The task runs with the caller's RequestContext.
 */
public class AgentThreadUtils {

    private static final Log logger = LogFactory.getLog(AgentThreadUtils.class);

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gai-agent-" + COUNTER.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        RequestContext rc = RequestContext.get();
        EXECUTOR.execute(() -> {
            try {
                if (rc != null) {
                    RequestContextCreator.restoreForThreadPool(rc);
                }
                task.run();
            } catch (Throwable e) {
                logger.error("agent task error: " + e.getMessage(), e);
            }
        });
    }
}
