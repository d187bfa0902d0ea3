/*
 * Caches a Future per key in a base cache and lets callers preload many keys with one bulk call.
 * preload() puts a BulkLoadingStorage in a thread-local, so whenever the base cache calls the
 * loader during allocation it gets a pending future instead of a loaded value. preload() then
 * fills those futures from the bulk procedure, uses the single-key loader for keys still missing,
 * and finishes the storage to release waiters. get() waits on the cached future for at most the
 * configured timeout. Outside preload, each load runs the value loader directly and caches an
 * already completed future.
 */
package com.almworks.structure.commons.platform.bulkload;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.commons.platform.Cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class FutureBasedBulkLoadingCache<K, V> implements BulkLoadingCache<K, V> {
  /**
   * Minimum key count for a bulk call, default 2; smaller requests are left to get().
   */
  private final int myPreloadThreshold = DarkFeatures.getInteger("structure.cache.preload.threshold", 2);
  /**
   * Milliseconds get() waits for a value, default 60000.
   */
  private final int myPreloadTimeout = DarkFeatures.getInteger("structure.cache.preload.timeout", 60000);
  private final Cache<K, Future<V>> myBaseCache;
  private final Loader<K, V> myValueLoader;
  private final BulkLoadProcedure<K, V> myLoadProcedure;
  /**
   * Set only while allocateFutures runs on the current thread; tells BulkLoader to allocate
   * instead of load.
   */
  private final ThreadLocal<BulkLoadingStorage<K, V>> myBulkLoadOperation = new ThreadLocal<>();

  public FutureBasedBulkLoadingCache(
    Loader<K, V> loader,
    Function<Loader<K, Future<V>>, Cache<K, Future<V>>> cacheConstructor,
    BulkLoadProcedure<K, V> loadProcedure
  ) {
    myValueLoader = loader;
    myLoadProcedure = loadProcedure;
    // The base cache receives BulkLoader, so all its loads go through the thread-local check.
    myBaseCache = cacheConstructor.apply(new BulkLoader());
  }

  @Override
  public void preload(@NotNull Collection<K> keys) {
    if (keys.size() < myPreloadThreshold) {
      return;
    }
    BulkLoadingStorage<K, V> storage = new BulkLoadingStorage<>();
    try {
      allocateFutures(keys, storage);
      // Rechecked because storage holds only keys the loader was called for, and duplicates
      // collapse: keys [a, a] pass the first check with size 2 but give size 1 here, skipping the
      // bulk call.
      if (storage.size() >= myPreloadThreshold) {
        try {
          // A failing bulk call is swallowed; its keys fall through to single loads below.
          Map<K, V> result = myLoadProcedure.load(storage.getKeys());
          storage.storeMap(result);
        } catch (Exception ignored) {}
      }
      // Covers keys the bulk call left out, or every key when the bulk call was skipped or failed.
      Collection<K> notLoadedKeys = storage.getNotLoadedKeys();
      for (K key : notLoadedKeys) {
        try {
          V value = myValueLoader.load(key);
          storage.store(key, value);
        } catch (Exception e) {
          // A failure is stored per key, so only that key's readers see it.
          storage.storeProblem(key, e);
        }
      }
    } finally {
      // Runs even if loading throws, so threads waiting on these futures are released.
      storage.finish();
    }
  }

  private void allocateFutures(@NotNull Collection<K> keys, BulkLoadingStorage<K, V> storage) {
    assert myBulkLoadOperation.get() == null : myBulkLoadOperation.get() + " " + this;
    myBulkLoadOperation.set(storage);
    try {
      for (K key : keys) {
        try {
          // Called only to make BulkLoader allocate; the returned future is dropped, and a
          // LoadException for one key doesn't stop the others.
          myBaseCache.get(key);
        } catch (LoadException ignored) {}
      }
    } finally {
      // Cleared in finally so later loads on this thread go direct.
      myBulkLoadOperation.remove();
    }
  }

  @Override
  public V get(@NotNull K key) throws LoadException, StructureRuntimeException {
    Future<V> r = myBaseCache.get(key);
    try {
      // A failed future raises ExecutionException wrapping the stored problem, which is then
      // wrapped in LoadException.
      return r.get(myPreloadTimeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting to LoadException.
      Thread.currentThread().interrupt();
      throw new LoadException(e);
    } catch (TimeoutException | ExecutionException e) {
      throw new LoadException(e);
    }
  }

  @Override
  public boolean containsKey(@NotNull K key) throws StructureRuntimeException {
    return myBaseCache.containsKey(key);
  }

  @Override
  public void invalidate(@NotNull K key) {
    myBaseCache.invalidate(key);
  }

  @Override
  public void invalidateAll() {
    myBaseCache.invalidateAll();
  }

  @Override
  public Collection<K> getKeys() throws StructureRuntimeException {
    return myBaseCache.getKeys();
  }

  private class BulkLoader implements Loader<K, Future<V>> {
    @NotNull
    @Override
    public Future<V> load(@NotNull K key) throws Exception {
      BulkLoadingStorage<K, V> storage = myBulkLoadOperation.get();
      if (storage == null) {
        // No preload on this thread: load now; an exception propagates to the base cache.
        V value = myValueLoader.load(key);
        return CompletableFuture.completedFuture(value);
      }
      // Returns a pending future, the same one if this key was already allocated in this preload.
      return storage.allocate(key);
    }
  }
}
