/*
 * Acts as a cache that stores nothing: each get calls the loader anew and wraps any exception it
 * throws, unchecked ones included, in LoadException. Since no entry is ever kept, containsKey is
 * always false, getKeys is always empty and invalidation does nothing.
 */
package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class ReadThroughCache<K, V> implements Cache<K, V> {

  private final Cache.Loader<K, V> myLoader;

  public ReadThroughCache(Cache.Loader<K, V> loader) {
    myLoader = loader;
  }

  @Override
  public V get(@NotNull K key) throws LoadException, StructureRuntimeException {
    try {
      return myLoader.load(key);
    } catch (Exception e) {
      throw new LoadException(e);
    }
  }

  @Override
  public boolean containsKey(@NotNull K key) {
    return false;
  }

  @Override
  public void invalidate(@NotNull K key) {}

  @Override
  public void invalidateAll() {}

  @Override
  public Collection<K> getKeys() {
    return Collections.emptySet();
  }
}
