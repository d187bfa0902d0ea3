// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

public class IntIntIterators {
  /** Pairs the values of two iterables, left with right, while both have values. */
  public static IntIntIterator pair(IntIterable left, IntIterable right) {
    return pair(left.iterator(), right.iterator());
  }

  /** Pairs the values of two iterators, left with right, while both have values. */
  public static IntIntIterator pair(IntIterator left, IntIterator right) {
    return new AbstractIntIntIteratorWithFlag() {
      @Override
      public boolean hasNext() {
        return left.hasNext() && right.hasNext();
      }

      @Override
      protected void nextImpl() {
        left.next();
        right.next();
      }

      @Override
      protected int leftImpl() {
        return left.value();
      }

      @Override
      protected int rightImpl() {
        return right.value();
      }
    };
  }

  /** The left values of the pairs. */
  public static IntIterator leftProjection(IntIntIterator pairs) {
    return projection(pairs, true);
  }

  /** The right values of the pairs. */
  public static IntIterator rightProjection(IntIntIterator pairs) {
    return projection(pairs, false);
  }

  private static IntIterator projection(IntIntIterator pairs, boolean left) {
    return new AbstractIntIterator() {
      private boolean myIterated;

      @Override
      public boolean hasNext() {
        return pairs.hasNext();
      }

      @Override
      public IntIterator next() {
        if (!pairs.hasNext()) throw new NoSuchElementException();
        pairs.next();
        myIterated = true;
        return this;
      }

      @Override
      public boolean hasValue() {
        return myIterated;
      }

      @Override
      public int value() {
        if (!myIterated) throw new NoSuchElementException();
        return left ? pairs.left() : pairs.right();
      }
    };
  }
}
