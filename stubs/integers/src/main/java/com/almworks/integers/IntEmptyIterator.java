// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

class IntEmptyIterator extends AbstractIntIterator {
  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public boolean hasValue() {
    return false;
  }

  @Override
  public int value() {
    throw new NoSuchElementException();
  }

  @Override
  public IntIterator next() {
    throw new NoSuchElementException();
  }
}
