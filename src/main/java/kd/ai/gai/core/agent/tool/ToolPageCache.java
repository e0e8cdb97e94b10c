/*
 * Keeps per-page user data in a distributed sessionless cache across separate form operations,
 * with one cache region per account and page id. The constructor loads the whole region into a
 * local map. put and remove change only that map and record the key in a pending-write or
 * pending-delete set, and saveChanges pushes just those keys to the shared cache with the page
 * cache timeout. restore reloads the region and discards pending work, while release deletes the
 * whole region and drops the local map. Typed getters parse the stored JSON strings with fastjson.
 */
package kd.ai.gai.core.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 工具卡片页面缓存，用于跨操作存放当前页面用户数据
 */
public class ToolPageCache {


    private final String pageId;

    /**
     * Built as account id + ".idsformcache." + pageId, so two instances for the same page in the
     * same account read and write one region, and whichever saves a key last wins.
     */
    private final String regionKey;

    /**
     * Local snapshot of the region; restore replaces it and release sets it to null.
     */
    private Map<String, String> cacheMap = new HashMap<>(16);

    /**
     * These two sets are kept disjoint: put drops a key from removedKeys and remove drops it from
     * changeSet, so saveChanges never both writes and deletes the same key.
     */
    private final Set<String> changeSet = new HashSet<>();
    private final Set<String> removedKeys = new HashSet<>();

    /**
     * Static, so every instance shares one cache handle.
     */
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ids-form-cache");

    /**
     * 构造
     *
     * @param pageId 页面id
     */
    public ToolPageCache(String pageId) {
        this.pageId = pageId;
        this.regionKey = CacheKeyUtil.getAcctId() + ".idsformcache." + this.pageId;
        // Loads the current region contents, so a get right after construction sees values saved
        // by earlier operations on the same page.
        this.restore();
    }

    /**
     * 获取pageId
     */
    public String getPageId() {
        return this.pageId;
    }

    /**
     * 存放字符串
     *
     * @param keyName 保存key值
     * @param value   保存值
     */
    public void put(String keyName, String value) {
        // A null value means delete. An equal value is ignored, so putting "a" twice marks the key
        // dirty only once, and re-putting an unchanged value causes no cache write.
        if (value == null) {
            this.remove(keyName);
        } else if (!value.equals(this.cacheMap.get(keyName))) {
            this.cacheMap.put(keyName, value);
            this.changeSet.add(keyName);
            this.removedKeys.remove(keyName);
        }

    }

    /**
     * 存放列表
     *
     * @param keyName 保存key值
     * @param value   保存值列表
     */
    public void put(String keyName, List<?> value) {
        if (value == null) {
            this.remove(keyName);
        } else {
            // An empty list is stored as "[]" rather than being removed.
            String json = JSON.toJSONString(value);
            this.put(keyName, json);
        }

    }

    /**
     * 批量存放
     *
     * @param values map类型数据
     */
    public void put(Map<String, String> values) {
        // Has no equality check or null handling: every given key is marked changed and is sent on
        // the next saveChanges even if its value did not change.
        this.cacheMap.putAll(values);
        this.changeSet.addAll(values.keySet());
        this.removedKeys.removeAll(values.keySet());
    }

    /**
     * 获取KEY值内容
     *
     * @param keyName 缓存key值
     * @return 缓存内容
     */
    public String get(String keyName) {
        return this.cacheMap.get(keyName);
    }

    /**
     * 获取key值列表内容
     *
     * @param keyName 缓存key值
     * @return 列表，无内容时为空列表
     */
    public <T> List<T> getAsList(String keyName, Class<T> clazz) {
        String s = this.get(keyName);
        // A missing or empty entry yields a new empty list, which is not stored back into the
        // cache.
        if (StringUtils.isEmpty(s)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(s, clazz);
    }

    /**
     * 获取对象值
     *
     * @param keyName 缓存key值
     * @param <T>     对象类型
     */
    public <T> T getAsObject(String keyName, Class<T> clazz) {
        String s = this.get(keyName);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseObject(s, clazz);
    }

    /**
     * 获取对象值
     *
     * @param keyName 缓存key值
     * @return JSON对象，无内容时为null
     */
    public JSONObject getAsObject(String keyName) {
        String s = this.get(keyName);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseObject(s);
    }

    /**
     * 获取数组值
     *
     * @param keyName 缓存key值
     */
    public JSONArray getAsArray(String keyName) {
        String s = this.get(keyName);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseArray(s);
    }

    /**
     * 移除数据
     *
     * @param keyName 缓存key值
     */
    public void remove(String keyName) {
        // The key is queued for deletion even if it was never present, so saveChanges still sends
        // a delete for it.
        this.cacheMap.remove(keyName);
        this.changeSet.remove(keyName);
        this.removedKeys.add(keyName);
    }

    /**
     * 恢复缓存
     */
    public void restore() {
        // Unsaved local values are dropped, together with their pending writes and deletes.
        this.cacheMap = cache.getAll(this.regionKey);
        this.changeSet.clear();
        this.removedKeys.clear();
    }

    /**
     * 保存修改内容
     */
    public void saveChanges() {

        // Only keys changed since the last save or restore are written, each with the timeout from
        // CacheKeyUtil.getPageCacheKeyTimeout, and the pending set is cleared only after the put.
        if (!this.changeSet.isEmpty()) {
            Map<String, String> changes = new HashMap<>(16);
            for (String key : this.changeSet) {
                changes.put(key, this.cacheMap.get(key));
            }
            cache.put(this.regionKey, changes, CacheKeyUtil.getPageCacheKeyTimeout());
            this.changeSet.clear();
        }

        // All pending deletes go to the cache in one batch call.
        if (!this.removedKeys.isEmpty()) {
            String[] keys = this.removedKeys.toArray(new String[0]);
            cache.remove(this.regionKey, keys);
            this.removedKeys.clear();
        }

    }

    /**
     * 释放缓存
     */
    public void release() {
        // Removes the entire region, not just the keys this instance touched; with cacheMap set to
        // null, the instance must not be used afterwards.
        cache.remove(this.regionKey);
        this.cacheMap = null;
    }


}
