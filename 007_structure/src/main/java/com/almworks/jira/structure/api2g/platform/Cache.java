package com.almworks.jira.structure.api2g.platform;

import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.util.La;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface Cache<K, V> {
  /**
   * Returns the current value specific to the current cache. The method behavior is undefined
   * if the current value is <code>null</code>.
   * @param key not <code>null</code>
   * @return not <code>null</code>
   * @throws LoadException wrapping an exception thrown by the value loader
   */
  V get(@NotNull K key) throws LoadException, StructureRuntimeException;

  /**
   * Reports whether a value is currently held for the key.
   */
  boolean containsKey(@NotNull K key) throws StructureRuntimeException;

  void invalidate(@NotNull K key);

  void invalidateAll();

  Collection<K> getKeys() throws StructureRuntimeException;

  /**
   * Adapters that turn functions into cache loaders.
   */
  final class Loaders {
    /**
     * Wraps a La as a loader; each load calls la.la(key) for that key.
     */
    public static <K, V> Loader<K, V> fromLa(final La<K, V> la) {
      return new Loader<K, V>() {
        @NotNull
        @Override
        public V load(@NotNull K key) {
          return la.la(key);
        }
      };
    }

    private Loaders() {
    }
  }

  /**
   * Computes the value for a missing key; the result must not be null.
   */
  interface Loader<K, V> {
    @NotNull V load(@NotNull K key) throws Exception;
  }

  /**
   * Thrown by get() with the loader's exception as its cause.
   */
  class LoadException extends Exception {
    public LoadException(Throwable cause) {
      super(cause);
    }
  }
}
