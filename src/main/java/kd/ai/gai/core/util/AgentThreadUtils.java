package kd.ai.gai.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.ai.gai.core.trace.util.ThreadUtils;

/**
 * Agent work that may run long, such as one message-queue consumer per chat session (up to its
 * idle timeout). A cached pool gives each running task its own thread, so one session never waits
 * behind another. The task runs with the caller's RequestContext.
 */
public class AgentThreadUtils extends ThreadUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(daemonThreads("gai-agent-"));

    public static void execute(Runnable task) {
        execute(EXECUTOR, task);
    }
}
