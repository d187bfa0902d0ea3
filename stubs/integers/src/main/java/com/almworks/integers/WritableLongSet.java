// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableLongSet extends LongSet, LongCollector {
  /** Adds the value; true if it was not there before. */
  boolean include(long value);

  /** Removes the value; true if it was there. */
  boolean exclude(long value);

  void remove(long value);

  void removeAll(LongIterable values);

  void clear();

  /** Keeps only the values that the list holds. */
  void retain(LongList values);
}
