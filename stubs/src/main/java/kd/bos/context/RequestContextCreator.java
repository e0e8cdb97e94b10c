// Stand-in for the host platform: installs a request context on the current thread.
package kd.bos.context;

public class RequestContextCreator {

    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.set(rc);
    }
}
