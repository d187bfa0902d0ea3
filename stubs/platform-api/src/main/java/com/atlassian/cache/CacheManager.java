/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader);
    void flushCaches();
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
