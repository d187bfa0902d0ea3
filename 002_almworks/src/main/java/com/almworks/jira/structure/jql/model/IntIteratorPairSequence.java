/*
 * Zips two int iterators into a sequence of pairs, pushing one pair per advance.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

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
    // Stops once either side is exhausted; values left on the longer side are neither pushed nor
    // consumed.
    if(myLeft.hasNext() && myRight.hasNext()) {
      acceptor.push(myLeft.nextValue(), myRight.nextValue());
      return true;
    }
    else {
      return false;
    }
  }
}
