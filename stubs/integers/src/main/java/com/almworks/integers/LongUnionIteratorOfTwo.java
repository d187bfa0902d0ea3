// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** The values of two sorted sequences merged in order, a value found in both given once. */
public class LongUnionIteratorOfTwo extends LongFindingIterator {
  private final LongIterator myA;
  private final LongIterator myB;
  private boolean myAHas;
  private boolean myBHas;

  public LongUnionIteratorOfTwo(LongIterable a, LongIterable b) {
    myA = a.iterator();
    myB = b.iterator();
    myAHas = step(myA);
    myBHas = step(myB);
  }

  private static boolean step(LongIterator it) {
    if (!it.hasNext()) return false;
    it.next();
    return true;
  }

  @Override
  protected boolean findNext() {
    if (!myAHas && !myBHas) return false;
    if (!myBHas || myAHas && myA.value() < myB.value()) {
      myNext = myA.value();
      myAHas = step(myA);
    } else if (!myAHas || myB.value() < myA.value()) {
      myNext = myB.value();
      myBHas = step(myB);
    } else {
      myNext = myA.value();
      myAHas = step(myA);
      myBHas = step(myB);
    }
    return true;
  }
}
