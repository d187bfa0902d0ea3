/*
 * Defers building the real cache until a method first needs it, fetching it through a
 * StrongLazyReference on every call. Reading methods turn any RuntimeException or LinkageError
 * from creation into a StructureRuntimeException. Invalidation methods instead log such a failure
 * and do nothing, so a creation error never escapes from invalidate or invalidateAll.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.platform.Cache;
import com.almworks.jira.structure.util.StrongLazyReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazilyCreatedCache<K,V> implements Cache<K, V> {
  private static final Logger log = LoggerFactory.getLogger(LazilyCreatedCache.class);
  private final StrongLazyReference<Cache<K, V>> myCacheRef;

  public LazilyCreatedCache(StrongLazyReference<Cache<K, V>> ref) {
    myCacheRef = ref;
  }

  @Override
  public V get(@NotNull K key) throws LoadException, StructureRuntimeException {
    return getCacheOrThrow().get(key);
  }

  @Override
  public boolean containsKey(@NotNull K key) {
    return getCacheOrThrow().containsKey(key);
  }

  @Override
  public void invalidate(@NotNull K key) {
    Cache<K, V> cache = maybeGetCache();
    if (cache != null)
      cache.invalidate(key);
  }

  @Override
  public void invalidateAll() {
    Cache<K, V> cache = maybeGetCache();
    if (cache != null)
      cache.invalidateAll();
  }

  @Override
  public Collection<K> getKeys() {
    return getCacheOrThrow().getKeys();
  }

  @NotNull
  private Cache<K, V> getCacheOrThrow() throws StructureRuntimeException {
    try {
      return myCacheRef.get();
    } catch (RuntimeException | LinkageError e) {
      throw new StructureRuntimeException(e);
    }
  }

  @Nullable
  private Cache<K, V> maybeGetCache() {
    try {
      return myCacheRef.get();
    } catch (RuntimeException | LinkageError e) {
      log.error("Error while creating cache", e);
      return null;
    }
  }
}
