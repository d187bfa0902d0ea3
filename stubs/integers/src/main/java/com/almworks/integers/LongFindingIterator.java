// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A subclass finds values one by one: {@link #findNext()} sets {@link #myNext} and answers true, or answers false at the end. */
public abstract class LongFindingIterator extends AbstractLongIterator {
  protected long myNext;
  private long myCurrent;
  private boolean myHasValue;
  // 0: not looked ahead, 1: a value is waiting in myNext, 2: no more values
  private int myState;

  protected abstract boolean findNext();

  @Override
  public boolean hasNext() {
    if (myState == 0) myState = findNext() ? 1 : 2;
    return myState == 1;
  }

  @Override
  public LongIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    myCurrent = myNext;
    myHasValue = true;
    myState = 0;
    return this;
  }

  @Override
  public boolean hasValue() {
    return myHasValue;
  }

  @Override
  public long value() {
    if (!myHasValue) throw new NoSuchElementException();
    return myCurrent;
  }
}
