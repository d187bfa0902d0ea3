/* Stand-in for the plug-in platform's caches (no registry serves it): named caches in memory, filled by their loaders. */
package standin.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCacheManager implements CacheManager {
    private final Map<String, Cache<?, ?>> myCaches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader) {
        return (Cache<K, V>) myCaches.computeIfAbsent(name, n -> new Cache<K, V>() {
            private final Map<K, V> myValues = new ConcurrentHashMap<>();

            @Override
            public V get(K key) {
                return myValues.computeIfAbsent(key, loader::load);
            }

            @Override
            public void removeAll() {
                myValues.clear();
            }
        });
    }
}
