// Stand-in for the host platform: the shared key/value cache, in memory. A key holds either a
// value or a map of values (a "type" or "region"); entries expire after their timeout.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static class Entry {
        Object value;
        long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    private static long expireAt(long timeout, TimeUnit unit) {
        return timeout > 0 ? System.currentTimeMillis() + unit.toMillis(timeout) : Long.MAX_VALUE;
    }

    private Entry live(String key) {
        Entry e = store.get(key);
        if (e != null && e.expireAt < System.currentTimeMillis()) {
            store.remove(key, e);
            return null;
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> typeMap(String type, boolean create) {
        Entry e = live(type);
        if (e == null || !(e.value instanceof Map)) {
            if (!create) {
                return null;
            }
            e = new Entry(new ConcurrentHashMap<String, Object>(), Long.MAX_VALUE);
            store.put(type, e);
        }
        return (Map<String, Object>) e.value;
    }

    public void put(String key, Object value, int timeoutSeconds) {
        store.put(key, new Entry(value, expireAt(timeoutSeconds, TimeUnit.SECONDS)));
    }

    public Object get(String key) {
        Entry e = live(key);
        return e == null ? null : e.value;
    }

    // Adds 1 to the number kept (as text) under key and returns the new value.
    public synchronized long inc(String key, int timeoutSeconds) {
        Object old = get(key);
        long next = (old == null ? 0L : Long.parseLong(old.toString())) + 1;
        put(key, String.valueOf(next), timeoutSeconds);
        return next;
    }

    public synchronized void put(String type, String key, String value) {
        typeMap(type, true).put(key, value);
    }

    public synchronized void put(String type, String key, String value, int timeout, TimeUnit unit) {
        typeMap(type, true).put(key, value);
        store.get(type).expireAt = expireAt(timeout, unit);
    }

    public synchronized void put(String region, Map<String, String> values, int timeoutSeconds) {
        typeMap(region, true).putAll(values);
        store.get(region).expireAt = expireAt(timeoutSeconds, TimeUnit.SECONDS);
    }

    public Object get(String type, String key) {
        Map<String, Object> m = typeMap(type, false);
        return m == null ? null : m.get(key);
    }

    public List<String> get(String type, String... keys) {
        Map<String, Object> m = typeMap(type, false);
        List<String> values = new ArrayList<>(keys.length);
        for (String key : keys) {
            Object v = m == null ? null : m.get(key);
            values.add(v == null ? null : v.toString());
        }
        return values;
    }

    // A copy the caller may change.
    public Map<String, String> getAll(String region) {
        Map<String, Object> m = typeMap(region, false);
        Map<String, String> values = new HashMap<>();
        if (m != null) {
            m.forEach((k, v) -> values.put(k, v == null ? null : v.toString()));
        }
        return values;
    }

    public void remove(String key) {
        store.remove(key);
    }

    public synchronized void remove(String type, String... keys) {
        Map<String, Object> m = typeMap(type, false);
        if (m != null) {
            for (String key : keys) {
                m.remove(key);
            }
        }
    }

    public void removeType(String type) {
        store.remove(type);
    }
}
