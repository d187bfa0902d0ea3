// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public abstract class AbstractIntIterator implements IntIterator {
  @Override
  public IntIterator iterator() {
    return this;
  }

  /** Whether value() answers: by default, whether it answers without NoSuchElementException. */
  @Override
  public boolean hasValue() {
    try {
      value();
      return true;
    } catch (java.util.NoSuchElementException e) {
      return false;
    }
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
