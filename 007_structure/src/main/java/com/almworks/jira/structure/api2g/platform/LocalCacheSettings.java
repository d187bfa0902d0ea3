/*
 * Extends the shared cache settings with options that apply only to a cache kept on one node: soft
 * values, a concurrency level and a removal listener. Every setter returns this, and the inherited
 * setters are overridden to return the subtype, so calls can be chained in any order. RemoveEvent
 * carries a removed key, its value and the Guava removal cause to the listener.
 */
package com.almworks.jira.structure.api2g.platform;

import com.google.common.cache.RemovalCause;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class LocalCacheSettings<K, V> extends CommonCacheSettings {
  public static final LocalCacheSettings<Object, Object> DEFAULT = localCacheSettings();

  @Nullable
  private RemovalListener<K, V> myRemovalListener;
  private boolean mySoftValues;
  /**
   * Boxed, so it stays null until concurrencyLevel is called, unlike an int, which would default
   * to zero.
   */
  private Integer myConcurrencyLevel;

  /**
   * The cast holds because the superclass setter returns this, and this is already the subtype.
   */
  @Override
  public LocalCacheSettings<K, V> maximumSize(int limit) {
    return (LocalCacheSettings<K, V>) super.maximumSize(limit);
  }

  @Override
  public LocalCacheSettings<K, V> expireAfterAccess(long timeout, TimeUnit unit) {
    return (LocalCacheSettings<K, V>) super.expireAfterAccess(timeout, unit);
  }

  public static <K, V> LocalCacheSettings<K, V> localCacheSettings() {
    return new LocalCacheSettings<K, V>();
  }

  public LocalCacheSettings<K, V> softValues() {
    mySoftValues = true;
    return this;
  }

  public boolean isSoftValues() {
    return mySoftValues;
  }

  public LocalCacheSettings<K, V> concurrencyLevel(int concurrency) {
    myConcurrencyLevel = concurrency;
    return this;
  }

  public Integer getConcurrencyLevel() {
    return myConcurrencyLevel;
  }

  public LocalCacheSettings<K, V> removalListener(RemovalListener<K, V> listener) {
    myRemovalListener = listener;
    return this;
  }

  @Nullable
  public RemovalListener<? super K, ? super V> getRemovalListener() {
    return myRemovalListener;
  }

  /**
   * Copies only the maximum size and the expiry, leaving soft values, concurrency level and
   * listener unset. A source with no expiry set passes a timeout of 0 and a null unit.
   */
  public static <K, V> LocalCacheSettings<K, V> fromCommon(CommonCacheSettings from) {
    return new LocalCacheSettings<K, V>()
      .maximumSize(from.getMaxSize())
      .expireAfterAccess(from.getExpireTimeout(), from.getExpireTimeUnit());
  }

  public interface RemovalListener<K, V> {
    void onRemove(RemoveEvent<K, V> event);
  }

  public static final class RemoveEvent<K, V> {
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
     * Equality and hashCode use only the key and value, so two events that differ only in cause
     * are equal.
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
