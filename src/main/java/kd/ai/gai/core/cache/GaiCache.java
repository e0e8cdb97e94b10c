/*
 * Static wrapper over the distributed cache region "ai_gai_cache". It builds prefixed keys and
 * stores values and counters with a 600-second expiry. Keys take the form "gai_" + sub-prefix +
 * value. counter and getCounterVal apply the counter prefix themselves, so callers pass the bare
 * counter name.
 */
package kd.ai.gai.core.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * gai 缓存定义
 */
public class GaiCache {
	
	private GaiCache() {
	}
	/**
	 * The region is created eagerly. getGaiCache re-creates it, under the class lock, only if this
	 * field is null.
	 */
	private static DistributeSessionlessCache gaiCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai_gai_cache");
	private static final String CACHE_PRE = "gai_";
	private static final int TIME_OUT_MAX = 600;//10分钟	
	public static final String CHAT_TASK_OPEN_API_PRE = "openAPI_";
	private static final String COUNT_PRE = "count_";
	
	public static DistributeSessionlessCache getGaiCache() {
		synchronized (GaiCache.class) {
			if(gaiCache == null) {
				gaiCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai_gai_cache");
				return gaiCache;
			}else {
				return gaiCache;
			}			
		}
	}
	
	public static void put(String key, String val) {		
		// No prefix is added here, so the key must already be built, for example by
		// buildOpenApiKey.
		getGaiCache().put(key, val, TIME_OUT_MAX);
	}
	
	private static String buildCacheKeyPre(String key) {
		return String.format("%s%s", CACHE_PRE, key);
	}
	/**
	 * openAPI 调用大模型 使用缓存的前缀
	 */
	public static String buildOpenApiKey(String taskId, long seqNo) {
		// For taskId "t1" and seqNo 3 the key is "gai_openAPI_t1_3".
		return 	buildCacheKeyPre(String.format("%s%s_%s", CHAT_TASK_OPEN_API_PRE, taskId, seqNo));
	}
	
	public static String buildCounterKey(String val) {
		return buildCacheKeyPre(String.format("%s%s", COUNT_PRE, val));
	}
	
	public static long counter(String counterKey) {
		// Increments the prefixed counter, refreshes its 600-second expiry and returns the new
		// value.
		return getGaiCache().inc(buildCounterKey(counterKey), TIME_OUT_MAX);
	}
	
	public static long getCounterVal(String counterKey) {
		String val = (String)getGaiCache().get(buildCounterKey(counterKey));
		// A missing counter reads as 0. A present value is stored as a string and parsed as a
		// long.
		return val == null ? 0L : Long.parseLong(val);
	}
}
