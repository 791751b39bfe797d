// Stand-in for the platform's kd.bos.entity.cache.AppCache: one in-memory cache per application.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new IAppCache() {
            // Values stay in this process's map, while the platform's application cache is a
            // distributed one.
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            public void put(String key, Object value) {
                values.put(key, value);
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
