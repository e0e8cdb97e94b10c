/*
 * Keeps a page's string properties in a local map loaded from a shared distributed cache region,
 * and writes back only what changed. The constructor builds the region key from the account id and
 * the page id, and then restore loads the whole region. put and remove edit the local map and
 * record each key in changeSet or removedKeys. saveChanges pushes those changes and clears both
 * sets. The getAs methods parse the stored JSON text with fastjson when it is read.
 */
package kd.ai.gai.core.trace.cache;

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

public class TracePageCache {

    private final String pageId;

    private final String regionKey;

    /**
     * Replaced wholesale by restore and set to null by release; every read and write goes through
     * it between those two calls.
     */
    private Map<String, String> cacheMap = new HashMap<>(16);

    // 记录单次请求中有变化的属性key
    private final Set<String> changeSet = new HashSet<>();

    // 记录单次请求中已删除的属性key
    private final Set<String> removedKeys = new HashSet<>();

    /**
     * One static cache handle is shared by every instance, so pages are kept apart only by their
     * regionKey.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ids-form-cache");

    public TracePageCache(String pageId) {
        this.pageId = pageId;
        // Putting the account id first keeps the same page id in different accounts apart: account
        // A and page p give "A.idsformcache.p".
        this.regionKey = CacheKeyUtil.getAcctId() + ".idsformcache." + this.pageId;
        // Loading in the constructor lets a new instance see, straight away, values that earlier
        // saveChanges calls stored for the same page.
        restore();
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * 添加属性到缓存
     *
     * @param keyName 属性名
     * @param value   属性值
     */
    public void put(String keyName, String value) {
        // A null value counts as a deletion, so it is sent as a removal on save instead of being
        // stored.
        if (value == null) {
            remove(keyName);
        } else if (!value.equals(cacheMap.get(keyName))) {
            cacheMap.put(keyName, value);
            changeSet.add(keyName);
            // Cancels a pending removal; saveChanges writes before it deletes, so without this the
            // key would be written and then deleted.
            removedKeys.remove(keyName);
        }
    }

    /**
     * 添加属性到缓存
     *
     * @param keyName 属性名
     * @param value   属性对象
     */
    public void put(String keyName, List<?> value) {
        if (value == null) {
            remove(keyName);
        } else {
            // The list is kept as JSON text, so the equality check in put compares serialized
            // forms; read it back with getAsList or getAsArray.
            String json = JSON.toJSONString(value);
            put(keyName, json);
        }
    }

    // 批量添加属性
    public void put(Map<String, String> values) {
        // Unlike the single-value put, nulls and unchanged values are not filtered out, so every
        // given key is marked as changed.
        cacheMap.putAll(values);
        changeSet.addAll(values.keySet());
        removedKeys.removeAll(values.keySet());
    }

    // 根据属性名从缓存中取出对应的属性值
    public String get(String keyName) {
        return cacheMap.get(keyName);
    }

    public <T> List<T> getAsList(String keyName, Class<T> clazz) {
        String s = get(keyName);
        // A missing or empty value gives a new empty list instead of null, unlike the other getAs
        // methods.
        if (StringUtils.isEmpty(s)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(s, clazz);
    }

    public <T> T getAsObject(String keyName, Class<T> clazz) {
        String s = get(keyName);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseObject(s, clazz);
    }

    public JSONObject getAsObject(String keyName) {
        String s = get(keyName);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseObject(s);
    }

    public JSONArray getAsArray(String keyName) {
        String s = get(keyName);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        return JSON.parseArray(s);
    }

    // 根据属性名删除缓存中对应的属性
    public void remove(String keyName) {
        // The key leaves changeSet, which drops any pending write, and joins removedKeys, so the
        // stored copy is deleted on save.
        cacheMap.remove(keyName);
        changeSet.remove(keyName);
        removedKeys.add(keyName);
    }

    // 初始化方法，从缓存中加载与该页面相关的属性
    public void restore() {
        // Overwrites the local map and discards unsaved edits, but changeSet and removedKeys keep
        // their contents.
        cacheMap = cache.getAll(regionKey);
    }

    // 保存缓存中的属性变化和删除操作
    public void saveChanges() {
        if (!changeSet.isEmpty()) {
            Map<String, String> changes = new HashMap<>(16);
            // Values are read at save time, so only the last value put for a key is written.
            for (String key : changeSet) {
                changes.put(key, cacheMap.get(key));
            }
            cache.put(regionKey, changes, CacheKeyUtil.getPageCacheKeyTimeout());
            changeSet.clear();
        }
        // Removals run after writes; a key is never in both sets, because put and remove each take
        // it out of the other set.
        if (!removedKeys.isEmpty()) {
            String[] keys = removedKeys.toArray(new String[0]);
            cache.remove(regionKey, keys);
            removedKeys.clear();
        }
    }

    // 从缓存中释放与该页面相关的属性
    public void release() {
        // Drops the whole region from the shared cache; the local map becomes null, so this
        // instance must not be used after release.
        cache.remove(regionKey);
        cacheMap = null;
    }

}
