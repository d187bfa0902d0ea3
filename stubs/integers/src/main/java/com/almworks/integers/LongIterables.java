// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class LongIterables {
  /** An iterable that gives the given iterator (so it is walked once). */
  public static LongIterable fromListIterator(LongListIterator iterator) {
    return () -> iterator;
  }
}
