// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public abstract class AbstractLongIterator implements LongIterator {
  @Override
  public LongIterator iterator() {
    return this;
  }

  @Override
  public long nextValue() {
    return next().value();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
