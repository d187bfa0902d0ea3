/*
 * Adapts an int iterable into a sequence that pushes one value per advance and ends when its
 * iterator is exhausted.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

public class IntIteratorSequence implements Sequence {
  private final IntIterator myIterator;

  public IntIteratorSequence(IntIterable iterable) {
    this.myIterator = iterable.iterator();
  }

  @Override
  public boolean advance(Acceptor acceptor) {
    if (myIterator.hasNext()) {
      acceptor.push(myIterator.nextValue());
      return true;
    }
    return false;
  }
}
