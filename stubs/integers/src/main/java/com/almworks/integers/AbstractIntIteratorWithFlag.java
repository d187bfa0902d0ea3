// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A subclass moves with nextImpl() and reads with valueImpl(); reading before the first next() fails. */
public abstract class AbstractIntIteratorWithFlag extends AbstractIntIterator {
  private boolean myIterated;

  protected abstract void nextImpl() throws NoSuchElementException;

  protected abstract int valueImpl();

  @Override
  public IntIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    nextImpl();
    myIterated = true;
    return this;
  }

  @Override
  public boolean hasValue() {
    return myIterated;
  }

  @Override
  public int value() {
    if (!myIterated) throw new NoSuchElementException();
    return valueImpl();
  }
}
