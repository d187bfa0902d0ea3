// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableIntSet extends IntSet, IntCollector {
  /** Adds the value; true if it was not there before. */
  boolean include(int value);

  /** Removes the value; true if it was there. */
  boolean exclude(int value);

  void remove(int value);

  void removeAll(IntIterable values);

  void clear();
}
