/*
 * Pull-style iterator over the (left, right) pairs a Sequence pushes, delegating buffering,
 * stepping and the current pair to a PairSequenceAcceptor.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.AbstractIntIntIteratorWithFlag;
import com.almworks.integers.IntIterable;

import java.util.NoSuchElementException;

/**
 * Iterator of pairs produced by a Sequence
 */
public class SequencePairIterator extends AbstractIntIntIteratorWithFlag {
  private final PairSequenceAcceptor myAcceptor;

  public SequencePairIterator(Sequence sequence) {
    myAcceptor = new PairSequenceAcceptor(sequence);
  }

  public static SequencePairIterator create(Sequence sequence) {
    return new SequencePairIterator(sequence);
  }

  public static SequencePairIterator create(IntIterable l, IntIterable r) {
    // Wraps the two iterables in an IntIteratorPairSequence and iterates its pairs.
    return create(IntIteratorPairSequence.create(l, r));
  }

  public boolean hasNext() {
    return myAcceptor.ensureHasNext();
  }

  protected int leftImpl() {
    return myAcceptor.curL();
  }

  protected int rightImpl() {
    return myAcceptor.curR();
  }

  @Override
  protected void nextImpl() throws NoSuchElementException {
    myAcceptor.readyForNext();
  }

  public boolean equals(Object obj) {
    // Equality and hash look only at the current pair, not at the sequence, so two iterators are
    // equal whenever they stand on the same pair, and the result changes as they advance.
    if (!(obj instanceof SequencePairIterator))
      return false;
    SequencePairIterator that = (SequencePairIterator) obj;
    return that.left() == left() && that.right() == right();
  }

  public int hashCode() {
    // e.g. the pair (5, 3) hashes to 5 ^ 3 = 6.
    return left() ^ right();
  }

  @Override
  public String toString() {
    return "(" + left() + "," + right() + ")";
  }
}
