// Stand-in for the host platform: cache key parts and timeouts.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private static final int PAGE_CACHE_TIMEOUT_SECONDS = 3600;

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return PAGE_CACHE_TIMEOUT_SECONDS;
    }
}
