// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class LongIterables {
  /** An iterable that gives the given iterator (so it is walked once). */
  public static Iterable<LongListIterator> fromListIterator(LongListIterator iterator) {
    return () -> new java.util.Iterator<LongListIterator>() {
      public boolean hasNext() {
        return iterator.hasNext();
      }

      public LongListIterator next() {
        iterator.next();
        return iterator;
      }
    };
  }
}
