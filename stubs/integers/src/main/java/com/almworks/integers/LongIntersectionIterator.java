// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** The values common to sorted sequences, in order. */
public class LongIntersectionIterator extends LongFindingIterator {
  private final LongIterator[] myIterators;

  public LongIntersectionIterator(LongIterable... iterables) {
    myIterators = new LongIterator[iterables.length];
    for (int i = 0; i < iterables.length; i++) myIterators[i] = iterables[i].iterator();
  }

  @Override
  protected boolean findNext() {
    if (myIterators.length == 0 || !myIterators[0].hasNext()) return false;
    long candidate = myIterators[0].nextValue();
    int agreed = 1;
    for (int i = 1; agreed < myIterators.length; i = (i + 1) % myIterators.length) {
      LongIterator it = myIterators[i];
      long v = it.hasValue() ? it.value() : Long.MIN_VALUE;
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
