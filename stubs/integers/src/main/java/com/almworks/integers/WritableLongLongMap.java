// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableLongLongMap extends LongLongMap {
  /** Returns the value the key had before, 0 if none. */
  long put(long key, long value);

  /** Puts the pair, as {@link #put}. */
  void add(long key, long value);

  /** Returns the value the key had, 0 if none. */
  long remove(long key);

  void putAll(LongLongIterable entries);

  void removeAll(LongIterable keys);

  void clear();
}
