/* Stand-in for the plug-in platform's caches (no registry serves it): named caches in memory, filled by their loaders. */
package standin.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Collection;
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

            @Override
            public boolean containsKey(K key) {
                return myValues.containsKey(key);
            }

            @Override
            public void remove(K key) {
                myValues.remove(key);
            }

            @Override
            public Collection<K> getKeys() {
                return myValues.keySet();
            }
        });
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // Settings are ignored, so entries here never expire or get evicted, unlike the platform's
        // caches, which apply them.
        return getCache(name, loader);
    }

    @Override
    public void flushCaches() {
        for (Cache<?, ?> cache : myCaches.values()) {
            cache.removeAll();
        }
    }
}
