/*
 * Key/value store scoped to the current session, kept on the distributed sessionless cache. Every
 * entry lives under a parent key built from the account id, tenant id and global session id of the
 * current RequestContext. Calls within one session therefore share the same entries. A single
 * instance is created lazily through the holder idiom. Values are strings, and getAsObject and
 * getAsList parse stored JSON with fastjson.
 */
package kd.ai.gai.core.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 会话级缓存，可用于在用户一次交互中的各环节间传递数据
 */
public class SessionCache {

	private final DistributeSessionlessCache cache;

	private SessionCache() {
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}

	public static SessionCache get() {
		// The Holder class is initialised on first access, which the JVM performs once and
		// thread-safely.
		return SessionCache.Holder.instance;
	}

	// 获取元素key，形如：{acctId}.gai.{tenantId}.{sessionid}_sessioncache_
	// 使用{sessionid}
	private String getParentKey() {
		RequestContext rc = RequestContext.get();
		// The key is recomputed on every call from the thread's context. Account A, tenant T and
		// session S give "A.gai.T.S_sessioncache_".
		return CacheKeyUtil.getAcctId() + ".gai." + rc.getTenantId() + "." + rc.getGlobalSessionId() + "_" + "sessioncache_";
	}

	public void put(String key, String value) {
		cache.put(getParentKey(), key, value);
	}

	public void put(String key, String value, int timeoutSeconds) {
		cache.put(getParentKey(), key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	public String get(String key) {
		return (String) cache.get(getParentKey(), key);
	}

	public List<String> mget(String... key) {
		// Fetches the values of several keys under this session in one call.
		return cache.get(getParentKey(), key);
	}

	public void remove(String key) {
		cache.remove(getParentKey(), key);
	}

	public void clear() {
		// removeType drops every entry stored under this session's parent key.
		cache.removeType(getParentKey());
	}

	private static class Holder {
		private static final SessionCache instance = new SessionCache();
	}

	/**
	 * 获取对象
	 * 
	 * @param keyName key
	 * @return 以jsonObject的格式返回
	 */
	public JSONObject getAsObject(String keyName) {
		String s = get(keyName);
		// A null or empty stored value yields null rather than an empty object.
		if (StringUtils.isEmpty(s)) {
			return null;
		}
		return JSON.parseObject(s);
	}

	/**
	 * 获取集合
	 * 
	 * @param keyName key
	 * @return 以指定类型的列表返回
	 */
	public <T> List<T> getAsList(String keyName, Class<T> clazz) {
		String s = get(keyName);
		if (StringUtils.isEmpty(s)) {
			// A missing value yields a new empty list, not null.
			return new ArrayList<T>();
		}
		return JSON.parseArray(s, clazz);
	}
}
