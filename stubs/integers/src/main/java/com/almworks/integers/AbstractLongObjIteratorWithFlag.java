// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A subclass moves with nextImpl() and reads with leftImpl()/rightImpl(); reading before the first next() fails. */
public abstract class AbstractLongObjIteratorWithFlag<T> implements LongObjIterator<T> {
  private boolean myIterated;

  protected abstract void nextImpl() throws NoSuchElementException;

  protected abstract long leftImpl();

  protected abstract T rightImpl();

  @Override
  public LongObjIterator<T> next() {
    if (!hasNext()) throw new NoSuchElementException();
    nextImpl();
    myIterated = true;
    return this;
  }

  @Override
  public long left() {
    if (!myIterated) throw new NoSuchElementException();
    return leftImpl();
  }

  @Override
  public T right() {
    if (!myIterated) throw new NoSuchElementException();
    return rightImpl();
  }

  @Override
  public LongObjIterator<T> iterator() {
    return this;
  }
}
