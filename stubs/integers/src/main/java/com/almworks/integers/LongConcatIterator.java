// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class LongConcatIterator extends LongFindingIterator {
  private final LongIterable[] myIterables;
  private int myIndex = -1;
  private LongIterator myCurrent = LongIterator.EMPTY;

  public LongConcatIterator(LongIterable... iterables) {
    myIterables = iterables;
  }

  @Override
  protected boolean findNext() {
    while (!myCurrent.hasNext()) {
      if (++myIndex >= myIterables.length) return false;
      myCurrent = myIterables[myIndex] == null ? LongIterator.EMPTY : myIterables[myIndex].iterator();
    }
    myNext = myCurrent.nextValue();
    return true;
  }
}
