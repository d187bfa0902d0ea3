package com.almworks.jira.structure.query.model;

import com.almworks.integers.AbstractIntIterator;
import com.almworks.integers.IntIterator;

import java.util.NoSuchElementException;

/**
 * An iterator that is on its first value from the start (value() before any next()) and, once the wrapped iterator is
 * exhausted, stays on the given post value; next() moves to the following value.
 */
public class IntIteratorWithPrePostValue extends AbstractIntIterator {
  private final IntIterator myIterator;
  private final int myPostValue;
  private int myValue;
  private boolean myAtEnd;

  public IntIteratorWithPrePostValue(IntIterator iterator, int postValue) {
    myIterator = iterator;
    myPostValue = postValue;
    // Reading the first value here is what makes value() valid before any next().
    step();
  }

  private void step() {
    if (myIterator.hasNext()) {
      myValue = myIterator.nextValue();
    } else {
      // With inputs 5 and 7 and post value -1, value() reads 5, then 7 after next(), then -1 after
      // the next next(); hasNext() is then false.
      myValue = myPostValue;
      myAtEnd = true;
    }
  }

  @Override
  public boolean hasNext() {
    return !myAtEnd;
  }

  @Override
  public IntIterator next() {
    if (myAtEnd) throw new NoSuchElementException();
    step();
    return this;
  }

  @Override
  public boolean hasValue() {
    // There is always a current value: a real one, or the post value once the input is exhausted.
    return true;
  }

  @Override
  public int value() {
    return myValue;
  }
}
