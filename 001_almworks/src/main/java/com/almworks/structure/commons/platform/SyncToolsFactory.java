/*
 * Contract for the factory that supplies named caches and lockers, plus a helper that derives a
 * cache concurrency level from a system property.
 */
package com.almworks.structure.commons.platform;

public interface SyncToolsFactory {
  <K, V> Cache<K,V> getCache(String cacheName, CommonCacheSettings settings, Cache.Loader<K, V> loader);

  <K, V> Cache<K,V> getNonExpiringCache(String cacheName, Cache.Loader<K, V> loader);

  <K, V> Cache<K, V> getNonExpiringLocalCache(String cacheName, Cache.Loader<K, V> loader);

  /**
   * Local cache with support of custom settings
   */
  <K, V> Cache<K, V> getLocalCache(String cacheName, LocalCacheSettings<? super K, ? super V> settings, Cache.Loader<K, V> loader);

  <T> Locker<T> getLocker(String lockName, int estimatedLockCount);

  /**
   * With 8 processors the default is max(4, 9) = 9, and with 2 processors it is 4. A property
   * value of 0 or below yields 1, and a missing or unparsable property falls back to the default.
   */
  static int getCacheConcurrencyLevel(String sysProperty) {
    int defOption = Math.max(4, Runtime.getRuntime().availableProcessors() + 1);
    return Math.max(1, Integer.getInteger(sysProperty, defOption));
  }
}
