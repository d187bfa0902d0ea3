/*
 * Adapts a Sequence to an IntPairIterator, reading the current left and right values from a
 * PairSequenceAcceptor. The second create method first combines two IntIterables into one pair
 * sequence with IntIteratorPairSequence.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterable;
import com.almworks.jira.structure.util.IntPairIterator;

import java.util.NoSuchElementException;

public class SequencePairIterator extends IntPairIterator.Base {
  private final PairSequenceAcceptor myAcceptor;

  public SequencePairIterator(Sequence s) {
    myAcceptor = new PairSequenceAcceptor(s);
  }

  public static SequencePairIterator create(Sequence s) {
    return new SequencePairIterator(s);
  }

  public static SequencePairIterator create(IntIterable l, IntIterable r) {
    return create(IntIteratorPairSequence.create(l, r));
  }

  @Override
  public int left() throws NoSuchElementException {
    return myAcceptor.curL();
  }

  @Override
  public int right() throws NoSuchElementException {
    return myAcceptor.curR();
  }

  @Override
  public boolean hasNext() {
    return myAcceptor.ensureHasNext();
  }

  @Override
  public IntPairIterator next() {
    myAcceptor.readyForNext();
    return this;
  }

  /**
   * Equality looks only at the current (left, right) pair, so iterators over different sequences
   * are equal when their current pairs are equal.
   */
  @Override
  public boolean equals(Object to) {
    if (!(to instanceof SequencePairIterator)) {
      return false;
    }
    SequencePairIterator that = (SequencePairIterator) to;
    return that.left() == left() && that.right() == right();
  }

  @Override
  public int hashCode() {
    // Example: the pair (5, 3) hashes to 5 ^ 3 = 6.
    return left() ^ right();
  }

  @Override
  public String toString() {
    return "(" + left() + "," + right() + ")";
  }
}
