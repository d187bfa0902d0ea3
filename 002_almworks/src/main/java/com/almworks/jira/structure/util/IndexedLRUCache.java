/*
 * Extends LRUCache with a sorted index of its keys, kept in step by the put, remove and clear
 * hooks. Callers can then find neighbouring keys or invalidate a key range. The lookup methods
 * expect the caller to hold getLock(); invalidateRange takes it itself.
 */
package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * <p>Adds ordered navigation over entry keys to the {@link LRUCache}.</p>
 */
public class IndexedLRUCache<K extends Comparable<K>, T> extends LRUCache<K, T> {
  private final NavigableSet<K> myKeyIndex = new TreeSet<K>();

  public IndexedLRUCache(LRUCacheEnv<K, T> env) {
    super(env);
  }

  @Override
  protected void valuePut(K key, T value, T oldValue) {
    myKeyIndex.add(key);
  }

  @Override
  protected void valueRemoved(K key, T value) {
    myKeyIndex.remove(key);
  }

  @Override
  public void cacheCleared() {
    myKeyIndex.clear();
  }

  public K lowerKey(K key) {
    assert Thread.holdsLock(getLock());
    return myKeyIndex.lower(key);
  }

  public K floorKey(K key) {
    assert Thread.holdsLock(getLock());
    return myKeyIndex.floor(key);
  }

  public K ceilingKey(K key) {
    assert Thread.holdsLock(getLock());
    return myKeyIndex.ceiling(key);
  }

  public K higherKey(K key) {
    assert Thread.holdsLock(getLock());
    return myKeyIndex.higher(key);
  }

  /**
   * Covers fromKey inclusive to toKey exclusive. The subset view is copied so the loop does not
   * read a live view that the remove hook changes. Latches from invalidate0 are counted down only
   * after the lock is released.
   */
  public void invalidateRange(K fromKey, K toKey) {
    List<CountDownLatch> latches = new ArrayList<CountDownLatch>();
    synchronized (getLock()) {
      List<K> keys = new ArrayList<K>(myKeyIndex.subSet(fromKey, toKey));
      for (K key : keys) {
        CountDownLatch latch = invalidate0(key);
        if (latch != null)
          latches.add(latch);
      }
    }
    for (CountDownLatch latch : latches)
      latch.countDown();
  }
}
