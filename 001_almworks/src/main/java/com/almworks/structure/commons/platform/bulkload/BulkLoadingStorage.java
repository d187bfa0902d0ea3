/*
 * Holds the pending results of one bulk preload. Each allocated key gets an OwnedSimpleFuture, and
 * all of them share a single latch. Store calls complete futures one at a time, so a reader that
 * finds its future already completed returns at once, while a reader that arrives earlier blocks
 * on the latch. finish() must come last: it fails every future still unset and then releases the
 * latch, which frees all waiting readers.
 */
package com.almworks.structure.commons.platform.bulkload;

import com.almworks.jira.structure.api.util.ConsiderateLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

class BulkLoadingStorage<K, V> {
  private static final ConsiderateLogger logger = new ConsiderateLogger(LoggerFactory.getLogger(BulkLoadingStorage.class));
  private final Map<K, OwnedSimpleFuture<V>> myMap = new HashMap<>();
  /**
   * Counted down once, by finish(); until then readers of unfinished futures block.
   */
  private final CountDownLatch myLatch = new CountDownLatch(1);

  public Future<V> allocate(K key) {
    // computeIfAbsent makes duplicate keys share one future, so size() counts distinct allocated
    // keys.
    return myMap.computeIfAbsent(key, k -> new OwnedSimpleFuture<>(myLatch));
  }

  public void storeMap(Map<K, V> map) {
    // A null bulk result stores nothing, and every key stays pending for a later store or for
    // finish().
    if (map == null) {
      return;
    }
    for (Map.Entry<K, V> entry : map.entrySet()) {
      K key = entry.getKey();
      // A returned key that was never allocated is skipped; with assertions enabled it fails.
      OwnedSimpleFuture<V> future = myMap.get(key);
      if (future != null) {
        future.set(entry.getValue());
      } else {
        assert false : "key " + key + " was not allocated";
      }
    }
  }

  public void store(K key, V value) {
    OwnedSimpleFuture<V> future = myMap.get(key);
    if (future != null) {
      future.set(value);
    } else {
      assert false : "key " + key + " was not allocated";
    }
  }

  public void storeProblem(K key, Exception problem) {
    OwnedSimpleFuture<V> future = myMap.get(key);
    if (future != null) {
      future.setLoadingProblem(problem);
    } else {
      assert false : "key " + key + " was not allocated";
    }
  }

  public int size() {
    return myMap.size();
  }

  public Collection<K> getKeys() {
    // Returns the map's live key view, not a copy.
    return myMap.keySet();
  }

  public Collection<K> getNotLoadedKeys() {
    // Collects into a new list, so callers can store values while iterating it.
    return myMap.entrySet().stream()
      .filter(e -> !e.getValue().isDone())
      .map(Map.Entry::getKey)
      .collect(Collectors.toList());
  }

  public void finish() {
    try {
      verifyAllLoaded();
    } finally {
      // countDown sits in finally so readers are released even if verification throws.
      myLatch.countDown();
    }
  }

  private void verifyAllLoaded() {
    try {
      Exception problem = null;
      for (OwnedSimpleFuture<V> future : myMap.values()) {
        if (!future.isDone()) {
          if (problem == null) {
            // One exception instance is shared by every unloaded key; readers get it wrapped in an
            // ExecutionException.
            problem = new Exception("key was not loaded");
          }
          future.setLoadingProblem(problem);
        }
      }
    } catch (Exception | LinkageError e) {
      // better log strange error than crash something
      logger.warn(BulkLoadingStorage.class.getSimpleName(), "problem finalizing preloading values", e);
    }
  }
}
