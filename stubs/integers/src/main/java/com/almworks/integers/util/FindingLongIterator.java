// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.AbstractLongIterator;
import com.almworks.integers.LongIterator;

import java.util.NoSuchElementException;

/**
 * A subclass finds values one by one: findNext() looks for the next value and answers true, or false at the end;
 * getNext() then gives the value found.
 */
public abstract class FindingLongIterator extends AbstractLongIterator {
  private long myCurrent;
  private boolean myHasValue;
  private int myState; // 0: not looked ahead, 1: a value is waiting, 2: no more values

  protected abstract boolean findNext();

  protected abstract long getNext();

  @Override
  public boolean hasNext() {
    if (myState == 0) myState = findNext() ? 1 : 2;
    return myState == 1;
  }

  @Override
  public LongIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    myCurrent = getNext();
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
