// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableIntObjMap<T> extends IntObjMap<T> {
  /** Returns the value the key had before, or null. */
  T put(int key, T value);

  /** Returns the value the key had, or null. */
  T remove(int key);

  void putAll(IntObjMap<? extends T> entries);

  void clear();
}
