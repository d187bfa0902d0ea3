/*
 * Readers see an immutable snapshot through a volatile field. Writers copy that snapshot into a
 * fresh HashMap, apply their change under the lock, and publish an unmodifiable wrapper. put and
 * remove both go through updateMap with a small operation object, and the previous value it
 * returns is passed back to the caller. clear swaps in the empty map directly.
 */
package com.almworks.jira.structure.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * COW map has unmodifiable internal hash map, that becomes modifiable during calls to modification methods.
 * Modifications are synchronized on internal lock, but reads are not.
 */
public class COWMap<K, V> {
  @NotNull
  private volatile Map<K, V> myMap = Collections.<K, V>emptyMap();
  private final Object myLock = new Object();

  /**
   * The op may change the copy freely, and its changes become visible all at once. If it throws,
   * the old map stays published.
   */
  public <A> A updateMap(La<Map<K, V>, A> op) {
    synchronized (myLock) {
      Map<K, V> newMap = new HashMap<K, V>(myMap);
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
    return myMap;
  }

  public V get(K key) {
    return currentMap().get(key);
  }

  public Iterable<? extends V> values() {
    return currentMap().values();
  }

  public boolean containsKey(K key) {
    return currentMap().containsKey(key);
  }

  public Iterable<? extends K> keySet() {
    return currentMap().keySet();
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
      // Null keys are refused here, though put accepts a null value.
      if (key == null) throw new NullPointerException();
      myRemove = remove;
      myKey = key; myValue = value;
    }

    @Override
    public T la(Map<K, T> argument) {
      return myRemove ? argument.remove(myKey) : argument.put(myKey, myValue);
    }
  }
}
