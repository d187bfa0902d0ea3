package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Keyed cache whose values come from a Loader supplied at creation.
 */
public interface Cache<K, V> {
  /**
   * Return the value associated with the key, possibly loading it if needed. Values are loaded as specified by the
   * {@link Loader} provided while creating the cache.
   *
   * @param key the key to load the value for
   * @return the value
   * @throws LoadException
   *          if the load has failed, loader has thrown an exception
   * @throws StructureRuntimeException
   *          in some certain cases, when the load has failed in some "expected" way.
   */
  V get(@NotNull K key) throws LoadException, StructureRuntimeException;

  /**
   * Return true if the cache contains, in any state, a key-value pair for the given key.
   * @param key key to check
   * @return true if the cache already contains an entry for the given key
   */
  boolean containsKey(@NotNull K key) throws StructureRuntimeException;

  void invalidate(@NotNull K key);

  void invalidateAll();

  Collection<K> getKeys() throws StructureRuntimeException;

  /**
   * The loader must not return null; its exceptions surface from get as LoadException.
   */
  interface Loader<K, V> {
    @NotNull V load(@NotNull K key) throws Exception;
  }

  class LoadException extends Exception {
    public LoadException(Throwable cause) {
      super(cause);
    }
  }
}
