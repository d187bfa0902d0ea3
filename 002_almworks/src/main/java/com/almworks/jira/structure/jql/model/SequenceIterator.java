/*
 * Adapts a Sequence to an IntIterator over its left values, handing all buffering and stepping to
 * a SingleSequenceAcceptor.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.AbstractIntIterator;
import com.almworks.integers.IntIterator;

import java.util.ConcurrentModificationException;

public class SequenceIterator extends AbstractIntIterator {
  private final SingleSequenceAcceptor myAcceptor;

  public SequenceIterator(Sequence s) {
    myAcceptor = new SingleSequenceAcceptor(s, true);
  }

  @Override
  public boolean hasNext() throws ConcurrentModificationException {
    return myAcceptor.ensureHasNext();
  }

  @Override
  public IntIterator next() {
    myAcceptor.readyForNext();
    // Returns itself, so callers read the current element through value().
    return this;
  }

  @Override
  public int value() {
    return myAcceptor.value();
  }
}
