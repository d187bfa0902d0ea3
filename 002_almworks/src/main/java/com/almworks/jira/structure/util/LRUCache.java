/*
 * Caches values loaded by an environment object in an access-ordered map guarded by one lock, with
 * eviction, replacement and weighing decided by the environment. A get that misses registers a
 * latch for its key and loads outside the lock. Concurrent gets for the same key wait on that
 * latch and then look again. invalidate, invalidateAll and put remove a key's latch, which wakes
 * waiters and stops an in-flight loader from storing its result. The protected hooks run under the
 * lock whenever a value is stored, evicted or removed, or the cache is cleared.
 */
package com.almworks.jira.structure.util;

import com.almworks.structure.commons.platform.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class LRUCache<K, T> implements Cache<K, T> {
  private final LRUCacheEnv<K, T> myEnv;
  private final Object myLock = new Object();
  private final LinkedHashMap<K, T> myCache;
  /**
   * Sum of getWeight over the cached values, updated on every put, replacement, eviction and
   * removal.
   */
  private int myTotalWeight;

  /**
   * if a key is present, there is a loading in progress and its latch will be signalled when loading completes or fails
   */
  private final Map<K, CountDownLatch> myLoading = new HashMap<>();

  public LRUCache(LRUCacheEnv<K, T> env) {
    myEnv = env;
    // The true flag orders entries by access, so each get moves its key to the end and the eldest
    // entry is the least recently used.
    myCache = new LinkedHashMap<K, T>(env.getInitialCapacity(), env.getLoadFactor(), true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
        assert Thread.holdsLock(myLock);
        // The map calls this after each put, which here always happens under the lock; on removal
        // the evicted value's weight is subtracted and valueRemoved is called.
        boolean remove = myEnv.removeEldestEntry(eldest, myCache, myTotalWeight);
        if (remove) {
          myTotalWeight = myTotalWeight - myEnv.getWeight(eldest.getValue());
          valueRemoved(eldest.getKey(), eldest.getValue());
        }
        return remove;
      }
    };
  }

  public Object getLock() {
    return myLock;
  }

  @Override
  public T get(@NotNull K key) throws LoadException {
    try {
      CountDownLatch latch = null;
      // Each round either returns a cached value, becomes the loader, or waits for another
      // thread's load and then rechecks. A wait that times out, or running out of rounds, makes
      // this thread load the value itself. With the defaults that is up to 3 rounds of 2000 ms
      // each.
      for (int i = 0; i < myEnv.getMaximumHitAttempts(); i++) {
        boolean load;
        synchronized (myLock) {
          T value = myCache.get(key);
          if (value != null) {
            return value;
          }
          latch = myLoading.get(key);
          load = latch == null;
          if (load) {
            latch = new CountDownLatch(1);
            myLoading.put(key, latch);
          }
        }
        if (load || !latch.await(myEnv.getLoadWaitTimeout(), TimeUnit.MILLISECONDS)) {
          break;
        }
      }
      T value = null;
      try {
        value = myEnv.loadValue(key);
      } catch (Exception e) {
        throw new LoadException(e);
      } finally {
        synchronized (myLock) {
          CountDownLatch latchAfter = myLoading.remove(key);
          // A different or missing latch means the key was invalidated or put while loading, so
          // the loaded value is returned to this caller but not cached.
          if (latch != latchAfter) {
            myLoading.put(key, latchAfter);
          } else if (value != null) {
            T currentValue = myCache.get(key);
            // If a value appeared meanwhile and the environment declines to replace it, that
            // existing value is returned instead of the new one.
            if (currentValue != null && !myEnv.shouldReplace(currentValue, value)) {
              value = currentValue;
            } else {
              myCache.put(key, value);
              valuePut(key, value, currentValue);
              if (currentValue != null) {
                myTotalWeight -= myEnv.getWeight(currentValue);
              }
              myTotalWeight += myEnv.getWeight(value);
            }
          }
        }
        if (latch != null)
          latch.countDown();
      }
      // May be null if loadValue returned null; null values are never cached.
      return value;
    } catch (InterruptedException e) {
      // An interrupted wait is rethrown as an unchecked exception.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean containsKey(@NotNull K key) {
    synchronized (myLock) {
      return myCache.containsKey(key);
    }
  }

  /** use only inside synchronized block and only for getting cached value without loading */
  public T access(K key) {
    // Reading through the access-ordered map counts as a use and moves the key to the end.
    assert Thread.holdsLock(myLock);
    return myCache.get(key);
  }

  @Override
  public void invalidate(@NotNull K key) {
    CountDownLatch latch;
    synchronized (myLock) {
      latch = invalidate0(key);
    }
    if (latch != null) {
      latch.countDown();
    }
  }

  protected CountDownLatch invalidate0(K key) {
    assert Thread.holdsLock(myLock);
    T value = myCache.remove(key);
    if (value != null) {
      myTotalWeight = myTotalWeight - myEnv.getWeight(value);
      valueRemoved(key, value);
    }
    // Removing the latch is what keeps a running load from caching its result for this key.
    return myLoading.remove(key);
  }

  @Override
  public void invalidateAll() {
    List<CountDownLatch> latches = new ArrayList<>();
    synchronized (myLock) {
      myCache.clear();
      myTotalWeight = 0;
      cacheCleared();
      latches.addAll(myLoading.values());
      myLoading.clear();
    }
    // Waiters are woken only after the lock has been released.
    for (CountDownLatch latch : latches) {
      if (latch != null) {
        latch.countDown();
      }
    }
  }

  public void put(K key, T value) {
    if (value == null)
      return;
    CountDownLatch latch = null;
    synchronized (myLock) {
      T oldValue = myCache.get(key);
      // When the environment rejects the new value nothing changes, and any pending load keeps its
      // latch.
      if (oldValue == null || myEnv.shouldReplace(oldValue, value)) {
        myCache.put(key, value);
        if (oldValue != null) {
          myTotalWeight = myTotalWeight - myEnv.getWeight(oldValue);
        }
        myTotalWeight = myTotalWeight + myEnv.getWeight(value);
        valuePut(key, value, oldValue);
        // Taking the latch wakes waiters, which then find this value, and stops the in-flight
        // loader from overwriting it.
        latch = myLoading.remove(key);
      }
    }
    if (latch != null) {
      latch.countDown();
    }
  }

  @Override
  public Set<K> getKeys() {
    synchronized (myLock) {
      // Returns a copy, so later changes to the cache do not show through it.
      return Collections.unmodifiableSet(new HashSet<>(myCache.keySet()));
    }
  }

  protected void valuePut(K key, T value, T oldValue) {}

  protected void valueRemoved(K key, T value) {}

  protected void cacheCleared() {}
}
