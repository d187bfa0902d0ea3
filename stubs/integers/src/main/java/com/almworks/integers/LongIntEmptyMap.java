// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

public class LongIntEmptyMap implements LongIntMap {
  @Override
  public int get(long key) {
    return 0;
  }

  @Override
  public boolean containsKey(long key) {
    return false;
  }

  @Override
  public int size() {
    return 0;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public LongIntIterator iterator() {
    return new LongIntIterator() {
      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public LongIntIterator next() {
        throw new NoSuchElementException();
      }

      @Override
      public long left() {
        throw new NoSuchElementException();
      }

      @Override
      public int right() {
        throw new NoSuchElementException();
      }

      @Override
      public LongIntIterator iterator() {
        return this;
      }
    };
  }
}
