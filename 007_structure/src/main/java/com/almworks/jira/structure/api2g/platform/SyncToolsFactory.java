package com.almworks.jira.structure.api2g.platform;

/**
 * Builds caches and lockers that may be shared across the cluster or kept on one node, depending
 * on the method used.
 */
public interface SyncToolsFactory {

  /**
   * Creates a cache that may be server-wide (on DATA CENTER).
   *
   * @see CommonCacheSettings
   */
  <K, V> Cache<K, V> getCache(String cacheId, CommonCacheSettings settings, Cache.Loader<K, V> loader);

  /**
   * Similar to {@link #getCache}, but the cached values do not expire.
   */
  <K, V> Cache<K, V> getNonExpiringCache(String cacheId, Cache.Loader<K, V> loader);

  /**
   * Creates a non-expiring node-local cache.
   */
  <K, V> Cache<K, V> getNonExpiringLocalCache(String cacheId, Cache.Loader<K, V> loader);

  /**
   * Creates a node-local cache with the given settings.
   */
  <K, V> Cache<K, V> getLocalCache(String cacheId, LocalCacheSettings<? super K, ? super V> settings, Cache.Loader<K, V> loader);

  /**
   * Creates a locker.
   *
   * @param lockTypeId identifies the kind of lock
   * @param requestsPerKeyEstimate How many times a single key is likely to be requested.
   */
  <T> Locker<T> getLocker(String lockTypeId, int requestsPerKeyEstimate);
}
