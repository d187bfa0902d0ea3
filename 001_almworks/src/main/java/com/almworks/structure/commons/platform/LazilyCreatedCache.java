/*
 * Defers building the real cache until first use, through a StrongLazyReference, and forwards each
 * Cache call to it. get, containsKey and getKeys turn a creation failure into
 * StructureRuntimeException. Invalidation only logs the failure and does nothing, so clearing a
 * cache that could not be built never throws.
 */
package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazilyCreatedCache<K, V> implements Cache<K, V> {
  private static final Logger log = LoggerFactory.getLogger(LazilyCreatedCache.class);

  private final StrongLazyReference<Cache<K, V>> myCacheRef;

  public LazilyCreatedCache(StrongLazyReference<Cache<K, V>> cacheRef) {
    myCacheRef = cacheRef;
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
    // Resolving the reference here also creates the cache if it was not yet created.
    Cache<K, V> cache = maybeGetCache();
    if (cache != null) {
      cache.invalidate(key);
    }
  }

  @Override
  public void invalidateAll() {
    Cache<K, V> cache = maybeGetCache();
    if (cache != null) {
      cache.invalidateAll();
    }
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
