// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class LongIterators {
  /** The values of the iterables one after another. */
  public static LongIterator concat(LongIterable... iterables) {
    return new LongConcatIterator(iterables);
  }

  /** The values of the sorted sequence a that the sorted sequence b lacks. */
  public static LongIterator minusIterator(LongIterable a, LongIterable b) {
    return new LongMinusIterator(a, b);
  }

  /** The values common to both sorted sequences. */
  public static LongIterator intersectionIterator(LongIterable a, LongIterable b) {
    return new LongIntersectionIterator(a, b);
  }
}
