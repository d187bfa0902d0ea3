// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A subclass moves with nextImpl() and reads with leftImpl()/rightImpl(); reading before the first next() fails. */
public abstract class AbstractIntIntIteratorWithFlag implements IntIntIterator {
  private boolean myIterated;

  protected abstract void nextImpl() throws NoSuchElementException;

  protected abstract int leftImpl();

  protected abstract int rightImpl();

  @Override
  public IntIntIterator next() {
    if (!hasNext()) throw new NoSuchElementException();
    nextImpl();
    myIterated = true;
    return this;
  }

  @Override
  public int left() {
    if (!myIterated) throw new NoSuchElementException();
    return leftImpl();
  }

  @Override
  public int right() {
    if (!myIterated) throw new NoSuchElementException();
    return rightImpl();
  }

  @Override
  public IntIntIterator iterator() {
    return this;
  }
}
