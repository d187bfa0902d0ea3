// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

public class IntIterators {
  /** The values of the iterables one after another. */
  public static IntIterator concat(IntIterable... iterables) {
    return new IntFindingIterator() {
      private int myIndex = -1;
      private IntIterator myCurrent = IntIterator.EMPTY;

      @Override
      protected boolean findNext() {
        while (!myCurrent.hasNext()) {
          if (++myIndex >= iterables.length) return false;
          myCurrent = iterables[myIndex] == null ? IntIterator.EMPTY : iterables[myIndex].iterator();
        }
        myNext = myCurrent.nextValue();
        return true;
      }
    };
  }

  /** 0, 1, ..., n - 1. */
  public static IntIterator range(int n) {
    return new IntProgression.ArithmeticIterator(0, 1, n);
  }

  /** The value again and again, without end. */
  public static IntIterator repeat(int value) {
    return new AbstractIntIterator() {
      private boolean myIterated;

      @Override
      public boolean hasNext() {
        return true;
      }

      @Override
      public IntIterator next() {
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
        return value;
      }
    };
  }
}
