/*
 * A Cache that stores nothing: each get calls the loader afresh, containsKey is always false,
 * getKeys is empty and both invalidate methods do nothing.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.platform.Cache;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class ReadThroughCache<K, V> implements Cache<K, V> {
  private final Loader<K, V> myLoader;

  public ReadThroughCache(Loader<K, V> loader) {
    myLoader = loader;
  }

  @Override
  public V get(@NotNull K key) throws LoadException, StructureRuntimeException {
    // Any loader exception, checked or unchecked, is wrapped in LoadException.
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
  public void invalidateAll() {
  }

  @Override
  public Collection<K> getKeys() {
    return Collections.emptySet();
  }

  @Override
  public void invalidate(@NotNull K key) {
  }
}
