// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** The empty map behind {@link LongLongMap#EMPTY}. */
class LongLongEmptyMap implements LongLongMap {
  @Override
  public long get(long key) {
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
  public LongSet keySet() {
    return LongSet.EMPTY;
  }

  @Override
  public LongIterator keysIterator() {
    return LongIterator.EMPTY;
  }

  @Override
  public LongIterator valuesIterator() {
    return LongIterator.EMPTY;
  }

  @Override
  public LongLongIterator iterator() {
    return new LongLongFindingIterator() {
      @Override
      protected boolean findNext() {
        return false;
      }
    };
  }

  @Override
  public String toString() {
    return "{}";
  }
}
