/*
 * Supplies the policy for LRUCache; only loadValue must be implemented. The defaults never evict,
 * always replace, weigh each value as 1, and wait 2000 ms for up to 3 attempts.
 */
package com.almworks.jira.structure.util;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LRUCacheEnv<K, T> {
  public int getInitialCapacity() {
    return 10;
  }

  public float getLoadFactor() {
    return 0.5f;
  }

  public boolean removeEldestEntry(Map.Entry<K, T> eldest, LinkedHashMap<K, T> cache, int totalWeight) {
    return false;
  }

  public long getLoadWaitTimeout() {
    return 2000L;
  }

  public int getMaximumHitAttempts() {
    return 3;
  }

  public abstract T loadValue(K key) throws Exception;

  public boolean shouldReplace(T currentValue, T value) {
    return true;
  }

  public int getWeight(T value) {
    return 1;
  }
}
