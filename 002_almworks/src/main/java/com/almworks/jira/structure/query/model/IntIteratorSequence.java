package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

/**
 * The values of an iterable, one for each advance.
 */
public class IntIteratorSequence implements Sequence {
  private final IntIterator myIterator;

  public IntIteratorSequence(IntIterable iterable) {
    // The iterator is taken once, so the sequence can be read through only one time.
    myIterator = iterable.iterator();
  }

  @Override
  public boolean advance(Acceptor acceptor) {
    if (!myIterator.hasNext())
      return false;
    acceptor.push(myIterator.nextValue());
    return true;
  }
}
