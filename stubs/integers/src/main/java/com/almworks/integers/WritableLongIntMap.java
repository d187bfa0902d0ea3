// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableLongIntMap extends LongIntMap {
  /** Returns the value the key had before, 0 if none. */
  int put(long key, int value);

  /** Puts the value only if the key is absent; true if it was put. */
  boolean putIfAbsent(long key, int value);

  /** Returns the value the key had, 0 if none. */
  int remove(long key);

  void putAll(LongIntIterable entries);

  void clear();
}
