// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A subclass finds pairs one by one: findNext() sets myNextLeft and myNextRight and answers true, or false at the end. */
public abstract class LongLongFindingIterator implements LongLongIterator {
  protected long myNextLeft;
  protected long myNextRight;
  private long myLeft;
  private long myRight;
  private boolean myHasValue;
  private int myState; // 0: not looked ahead, 1: a pair is waiting, 2: no more pairs

  protected abstract boolean findNext();

  @Override
  public boolean hasNext() {
    if (myState == 0) myState = findNext() ? 1 : 2;
    return myState == 1;
  }

  @Override
  public LongLongIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    myLeft = myNextLeft;
    myRight = myNextRight;
    myHasValue = true;
    myState = 0;
    return this;
  }

  @Override
  public long left() {
    if (!myHasValue) throw new NoSuchElementException();
    return myLeft;
  }

  @Override
  public long right() {
    if (!myHasValue) throw new NoSuchElementException();
    return myRight;
  }

  @Override
  public LongLongIterator iterator() {
    return this;
  }
}
