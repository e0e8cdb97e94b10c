/*
 * Returns application caches keyed by a chat session id or a user session id. Each method cuts the
 * id to at most 64 characters, adds a namespace prefix and asks AppCache for the cache. A null id
 * raises KDBizException with APPCACHE_KEY_ISNULL.
 */
package kd.ai.gai.core.engine;

import java.util.Objects;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

/**
 * @Description 2级cache
 **/
public class EngineCache {

    private EngineCache() {

    }

    /**
     * Because of the cut, a 70-character id keeps only its first 64 characters, so two ids that
     * share those 64 characters reach the same cache.
     */
    public static IAppCache getAppCache(String chatSessionId) {

        if (Objects.nonNull((chatSessionId))) {
            int length = chatSessionId.length();
            if (length > MAX_KEY_LENGTH) {
                chatSessionId = chatSessionId.substring(0, MAX_KEY_LENGTH);
            }
            return AppCache.get("gai-" + (chatSessionId));
        }
        throw new KDBizException(Errors.APPCACHE_KEY_ISNULL);
    }

    /**
     * 每一个用户独立的session
     */
    public static IAppCache getAppCache4UserSession(String userSessionId) {

        if (Objects.nonNull((userSessionId))) {
            int length = userSessionId.length();
            if (length > MAX_KEY_LENGTH) {
                userSessionId = userSessionId.substring(0, MAX_KEY_LENGTH);
            }
            // The "gai-u-" prefix keeps user-session caches apart from chat caches, even when both
            // use the same id text.
            return AppCache.get("gai-u-" + (userSessionId));
        }
        throw new KDBizException(Errors.APPCACHE_KEY_ISNULL);
    }

    /**
     * The limit applies before the prefix is added, so complete keys reach 68 characters for chat
     * caches and 70 for user caches.
     */
    private static final int MAX_KEY_LENGTH=64;
}
