// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class LongConcatIterator extends LongFindingIterator {
  private final LongIterable[] myIterables;
  private int myIndex = -1;
  private LongIterator myCurrent = LongIterator.EMPTY;

  public LongConcatIterator(LongIterable... iterables) {
    myIterables = iterables;
  }

  public LongConcatIterator(Iterable<? extends LongIterable> iterables) {
    java.util.List<LongIterable> list = new java.util.ArrayList<>();
    for (LongIterable it : iterables) list.add(it);
    myIterables = list.toArray(new LongIterable[0]);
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
