// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** The values common to sorted sequences, in order. */
public class IntIntersectionIterator extends IntFindingIterator {
  private final IntIterator[] myIterators;

  public IntIntersectionIterator(IntIterable... iterables) {
    myIterators = new IntIterator[iterables.length];
    for (int i = 0; i < iterables.length; i++) myIterators[i] = iterables[i].iterator();
  }

  @Override
  protected boolean findNext() {
    if (myIterators.length == 0 || !myIterators[0].hasNext()) return false;
    int candidate = myIterators[0].nextValue();
    int agreed = 1;
    for (int i = 1; agreed < myIterators.length; i = (i + 1) % myIterators.length) {
      IntIterator it = myIterators[i];
      int v = it.hasValue() ? it.value() : Integer.MIN_VALUE;
      if (!it.hasValue() || v < candidate) {
        do {
          if (!it.hasNext()) return false;
          v = it.nextValue();
        } while (v < candidate);
      }
      if (v == candidate) {
        agreed++;
      } else {
        candidate = v;
        agreed = 1;
      }
    }
    myNext = candidate;
    return true;
  }
}
