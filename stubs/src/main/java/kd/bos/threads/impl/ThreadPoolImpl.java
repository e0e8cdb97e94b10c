// Stand-in for the host platform: runs each task on the executor under a copy of the caller's
// request context.
package kd.bos.threads.impl;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

    private static final Log log = LogFactory.getLog(ThreadPoolImpl.class);

    private final ExecutorService executor;
    private final Consumer<Throwable> errorHandler;

    // errorHandler gets what a task throws (the pools here are not named).
    public ThreadPoolImpl(ExecutorService executor, String name, Consumer<Throwable> errorHandler) {
        this.executor = executor;
        this.errorHandler = errorHandler;
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        RequestContext copy = rc == null ? null : rc.copy();
        executor.execute(() -> {
            RequestContext.set(copy);
            try {
                task.run();
            } catch (Throwable t) {
                log.error("pool task failed", t);
                errorHandler.accept(t);
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
