// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public abstract class AbstractIntIterator implements IntIterator {
  @Override
  public IntIterator iterator() {
    return this;
  }

  @Override
  public int nextValue() {
    return next().value();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
