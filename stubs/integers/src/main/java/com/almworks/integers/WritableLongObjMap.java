// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableLongObjMap<T> extends LongObjMap<T> {
  /** Returns the value the key had before, or null. */
  T put(long key, T value);

  /** Returns the value the key had, or null. */
  T remove(long key);

  void putAll(LongObjIterable<? extends T> entries);

  void clear();

  /** Puts a pair whose key the map does not hold yet. */
  default void add(long key, T value) {
    put(key, value);
  }
}
