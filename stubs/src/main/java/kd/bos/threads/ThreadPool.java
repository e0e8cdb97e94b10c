// Stand-in for the host platform: a pool that runs tasks with a request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task, RequestContext rc);
}
