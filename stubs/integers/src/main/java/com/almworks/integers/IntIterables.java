// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class IntIterables {
  /** An iterable that gives the given iterator (so it is walked once); each step is the iterator on its next value. */
  public static Iterable<IntListIterator> fromListIterator(IntListIterator iterator) {
    return () -> new java.util.Iterator<IntListIterator>() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public IntListIterator next() {
        return iterator.next();
      }
    };
  }
}
