// Stand-in for the host platform: named application-level caches, in memory. They hold the
// objects themselves, so plain non-Serializable objects are kept too.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, n -> new MemoryAppCache());
    }

    private static class MemoryAppCache implements IAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        // A value asked for as String that was put as another type (a long, say) comes back as its text.
        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = values.get(key);
            return type.cast(type == String.class && v != null ? v.toString() : v);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
