/*
 * Fluent settings object for local in-memory caches, adding soft values, an optional concurrency
 * level and a typed removal listener to the size and expiry settings inherited from
 * CommonCacheSettings. Each setter mutates this instance and returns it, so calls chain in any
 * order. LocalSyncToolsFactory.fromSettings reads the getters to configure a Guava CacheBuilder,
 * and createGuavaCache adapts Guava removal notifications into RemoveEvent objects for the
 * listener.
 */
package com.almworks.structure.commons.platform;

import com.google.common.cache.RemovalCause;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class LocalCacheSettings<K, V> extends CommonCacheSettings {
  /**
   * Passed unchanged by getNonExpiringCache and getNonExpiringLocalCache, so it carries no soft
   * values, concurrency level or listener.
   */
  public static final LocalCacheSettings<Object,Object> DEFAULT = new LocalCacheSettings<Object,Object>();

  @Nullable
  private RemovalListener<K, V> myRemovalListener;
  private boolean mySoftValues;
  /**
   * Null means the factory leaves the builder's concurrency level at Guava's default.
   */
  private Integer myConcurrencyLevel;

  /**
   * The size and expiry overrides cast the superclass result so chained calls keep the
   * LocalCacheSettings type and its extra setters.
   */
  public LocalCacheSettings<K, V> maximumSize(int maxSize) {
    return (LocalCacheSettings<K, V>) super.maximumSize(maxSize);
  }

  public LocalCacheSettings<K, V> expireAfterAccess(long duration, TimeUnit timeUnit) {
    return (LocalCacheSettings<K, V>) super.expireAfterAccess(duration, timeUnit);
  }

  public LocalCacheSettings<K, V> expireAfterWrite(long duration, TimeUnit timeUnit) {
    return (LocalCacheSettings<K, V>) super.expireAfterWrite(duration, timeUnit);
  }

  public static <K,V> LocalCacheSettings<K,V> localCacheSettings() { return new LocalCacheSettings(); }

  public LocalCacheSettings<K,V> softValues() {
    this.mySoftValues = true;
    return this;
  }

  public boolean isSoftValues() {
    return mySoftValues;
  }

  public LocalCacheSettings<K, V> concurrencyLevel(int concurrencyLevel) {
    myConcurrencyLevel = concurrencyLevel;
    return this;
  }

  public Integer getConcurrencyLevel() {
    return myConcurrencyLevel;
  }

  public LocalCacheSettings<K, V> removalListener(RemovalListener<K,V> removalListener) {
    myRemovalListener = removalListener;
    return this;
  }

  /**
   * The getter widens the bounds, so createGuavaCache casts the listener back to
   * RemovalListener<K, V> before using it.
   */
  @Nullable
  public RemovalListener<? super K, ? super V> getRemovalListener() {
    return myRemovalListener;
  }

  /**
   * Copies max size and one expiry mode; for example, a timeout of 5 MINUTES with
   * isExpireAfterWrite true becomes expireAfterWrite(5, MINUTES), and otherwise becomes
   * expireAfterAccess(5, MINUTES).
   */
  public static <K, V> LocalCacheSettings<K, V> fromCommon(CommonCacheSettings commonCacheSettings) {
    LocalCacheSettings<K, V> settings = new LocalCacheSettings<K, V>().maximumSize(commonCacheSettings.getMaxSize());
    return commonCacheSettings.isExpireAfterWrite()
      ? settings.expireAfterWrite(commonCacheSettings.getExpireTimeout(), commonCacheSettings.getExpireTimeUnit())
      : settings.expireAfterAccess(commonCacheSettings.getExpireTimeout(), commonCacheSettings.getExpireTimeUnit());
  }

  public static interface RemovalListener<K, V> {
    void onRemove(RemoveEvent<K, V> event);
  }

  /**
   * Value is null when the cache entry held no value or the notification carried none.
   */
  public static final class RemoveEvent<K,V> {
    private final K myKey;
    private final V myValue;
    private final RemovalCause myCause;

    public RemoveEvent(K key, V value, RemovalCause cause) {
      myKey = key;
      myValue = value;
      myCause = cause;
    }

    public K getKey() {
      return myKey;
    }

    public V getValue() {
      return myValue;
    }

    public RemovalCause getCause() {
      return myCause;
    }

    /**
     * The cause is not compared, so two events with equal key and value but different causes are
     * equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      RemoveEvent that = (RemoveEvent) o;

      if (myKey != null ? !myKey.equals(that.myKey) : that.myKey != null) return false;
      if (myValue != null ? !myValue.equals(that.myValue) : that.myValue != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myKey != null ? myKey.hashCode() : 0;
      result = 31 * result + (myValue != null ? myValue.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return myKey + "=" + myValue;
    }
  }
}
