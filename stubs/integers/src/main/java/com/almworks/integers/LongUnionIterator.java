// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** The values of sorted sequences merged in order, each value given once. */
public class LongUnionIterator extends LongFindingIterator {
  private final LongIterator[] myIterators;
  private final boolean[] myHas;

  public LongUnionIterator(LongIterable... iterables) {
    myIterators = new LongIterator[iterables.length];
    myHas = new boolean[iterables.length];
    for (int i = 0; i < iterables.length; i++) {
      myIterators[i] = iterables[i].iterator();
      myHas[i] = myIterators[i].hasNext();
      if (myHas[i]) myIterators[i].next();
    }
  }

  @Override
  protected boolean findNext() {
    boolean found = false;
    long min = 0;
    for (int i = 0; i < myIterators.length; i++) {
      if (myHas[i] && (!found || myIterators[i].value() < min)) {
        min = myIterators[i].value();
        found = true;
      }
    }
    if (!found) return false;
    for (int i = 0; i < myIterators.length; i++) {
      while (myHas[i] && myIterators[i].value() == min) {
        myHas[i] = myIterators[i].hasNext();
        if (myHas[i]) myIterators[i].next();
      }
    }
    myNext = min;
    return true;
  }
}
