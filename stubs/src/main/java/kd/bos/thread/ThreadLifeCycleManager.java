// Stand-in for the host platform: registers executors for shutdown; here it gives them back as they are.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
