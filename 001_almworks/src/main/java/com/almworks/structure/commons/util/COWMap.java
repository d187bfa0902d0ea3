/*
 * Copy-on-write map: readers use the volatile, unmodifiable snapshot without locking. Each change
 * copies the current map into a new HashMap under a private lock, applies the operation, and
 * publishes the copy. put and remove both go through updateMap via PutEntity.
 */
package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.util.La;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection unchecked
 * COW map
 */
public class COWMap<K, V> {
  // contract: values in myMap MUST NOT be null
  @NotNull private volatile Map<K, V> myMap = Collections.emptyMap();
  private final Object myLock = new Object();

  /**
   * Writers are serialized by myLock, so no update is lost. Readers holding an older snapshot keep
   * seeing it unchanged. The operation's result is returned, e.g. the previous value for put or
   * remove.
   */
  public <A> A updateMap(La<Map<K, V>, A> op) {
    synchronized (myLock) {
      Map<K, V> newMap = new HashMap<>(myMap);
      A r = op.la(newMap);
      myMap = Collections.unmodifiableMap(newMap);
      return r;
    }
  }

  public V put(K key, V value) {
    return updateMap(new PutEntity<K, V>(key, value, false));
  }

  public V remove(K key) {
    return updateMap(new PutEntity<K, V>(key, null, true));
  }

  @NotNull
  public Map<K, V> currentMap() {
    // Returns the published snapshot itself; later writes replace the reference rather than change
    // this map.
    return myMap;
  }

  public V get(K key) {
    return myMap.get(key);
  }

  public Iterable<? extends V> values() {
    return myMap.values();
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  public Set<? extends K> keySet() {
    return myMap.keySet();
  }

  public void clear() {
    synchronized (myLock) {
      myMap = Collections.emptyMap();
    }
  }

  private static class PutEntity<K, T> extends La<Map<K, T>, T> {
    private final K myKey;
    private final T myValue;
    private final boolean myRemove;

    public PutEntity(K key, T value, boolean remove) {
      if (key == null) {
        throw new NullPointerException();
      }
      myRemove = remove;
      myKey = key;
      myValue = value;
    }

    public T la(Map<K, T> argument) {
      return myRemove ? argument.remove(myKey) : argument.put(myKey, myValue);
    }
  }
}
