/*
 * Pull-style int iterator over a Sequence; hasNext, nextImpl and valueImpl delegate to a
 * SingleSequenceAcceptor that keeps the left value of each pushed element.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.AbstractIntIteratorWithFlag;

import java.util.ConcurrentModificationException;

public class SequenceIterator extends AbstractIntIteratorWithFlag {
  private final SingleSequenceAcceptor myAcceptor;

  public SequenceIterator(Sequence sequence) {
    myAcceptor = new SingleSequenceAcceptor(sequence, true);
  }

  public boolean hasNext() throws ConcurrentModificationException {
    return myAcceptor.ensureHasNext();
  }

  public void nextImpl() {
    myAcceptor.readyForNext();
  }

  public int valueImpl() {
    return myAcceptor.value();
  }
}
