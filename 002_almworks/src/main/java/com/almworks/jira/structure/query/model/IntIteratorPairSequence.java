package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

/**
 * Pairs of the two iterables' values, element by element, up to the end of the shorter one.
 */
@Auxiliary
public class IntIteratorPairSequence implements Sequence {
  private final IntIterator myLeft;
  private final IntIterator myRight;

  public IntIteratorPairSequence(IntIterator left, IntIterator right) {
    myLeft = left;
    myRight = right;
  }

  public static IntIteratorPairSequence create(IntIterable left, IntIterable right) {
    return new IntIteratorPairSequence(left.iterator(), right.iterator());
  }

  @Override
  public boolean advance(Acceptor acceptor) {
    // Both sides are checked before either is read, so no value is taken from the longer side once
    // the shorter one ends.
    if (!myLeft.hasNext() || !myRight.hasNext())
      return false;
    acceptor.push(myLeft.nextValue(), myRight.nextValue());
    return true;
  }
}
