package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

/**
 * Passes a non-decreasing input on without its repeated values; a decrease is an error.
 */
@Auxiliary
public class IncSequence implements Sequence {
  private final IntIterator myIterator;
  /**
   * Starting at MIN_VALUE lets any first value through, except MIN_VALUE itself, which is taken as
   * a repeat and dropped.
   */
  private int myLastValue = Integer.MIN_VALUE;

  public IncSequence(IntIterable iterable) {
    myIterator = iterable.iterator();
  }

  public static IntIterator wrap(IntIterable nonDecreasing) {
    return new SequenceIterator(new IncSequence(nonDecreasing));
  }

  @Override
  public boolean advance(Acceptor acceptor) {
    if (!myIterator.hasNext())
      return false;
    int value = myIterator.nextValue();
    // A repeat still returns true: the advance used up input but pushed nothing.
    if (value > myLastValue) {
      myLastValue = value;
      acceptor.push(value);
    } else if (value < myLastValue) {
      throw new IllegalStateException("Not non-decreasing input (" + value + " after " + myLastValue + ")");
    }
    return true;
  }
}
