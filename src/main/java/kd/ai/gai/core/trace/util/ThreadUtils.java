package kd.ai.gai.core.trace.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Short background jobs (log writes, history saves). The task runs with the caller's
 * RequestContext, because it reads and saves data.
 */
public class ThreadUtils {

    private static final Log logger = LogFactory.getLog(ThreadUtils.class);

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "gai-trace-" + COUNTER.incrementAndGet());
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
                logger.error("async task error: " + CommonUtil.getStackTrace(e));
            }
        });
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep early and keeps the interrupt flag.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
