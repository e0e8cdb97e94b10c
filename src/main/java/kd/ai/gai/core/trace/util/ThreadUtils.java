package kd.ai.gai.core.trace.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Short background jobs (log writes, history saves), run one at a time in the order they were
 * handed in. The task runs with the caller's RequestContext, because it reads and saves data.
 */
public class ThreadUtils {

    private static final Log logger = LogFactory.getLog(ThreadUtils.class);

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(daemonThreads("gai-trace-"));

    public static void execute(Runnable task) {
        execute(EXECUTOR, task);
    }

    /**
     * Waits until the jobs handed in before this call have run.
     */
    public static void awaitQueued() {
        try {
            EXECUTOR.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void execute(ExecutorService executor, Runnable task) {
        RequestContext rc = RequestContext.get();
        executor.execute(() -> {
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

    protected static ThreadFactory daemonThreads(String namePrefix) {
        AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, namePrefix + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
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
