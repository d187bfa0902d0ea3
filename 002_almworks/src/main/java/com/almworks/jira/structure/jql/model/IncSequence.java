/*
 * Turns a non-decreasing int stream into a strictly increasing sequence by skipping repeats and
 * throwing as soon as a value drops.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

@Auxiliary
public class IncSequence implements Sequence {
  private final IntIterator myIterator;
  private int myLastValue = -1;

  public IncSequence(IntIterable iterable) {
    this.myIterator = iterable.iterator();
  }

  public static IntIterator wrap(IntIterable nonDecreasing) {
    return new SequenceIterator(new IncSequence(nonDecreasing));
  }

  public static IntIterator wrap(Sequence sequence) {
    // The sequence is read through an iterator so its output gets the same repeat and order
    // checks.
    return wrap(new SequenceIterator(sequence));
  }

  @Override
  public boolean advance(Acceptor acceptor) {
    if(!myIterator.hasNext()) {
      return false;
    }

    int value = myIterator.nextValue();
    // A repeat pushes nothing yet advance still returns true, so callers must accept empty steps;
    // with the start at -1, a leading -1 is skipped as a repeat.
    if(value > myLastValue) {
      myLastValue = value;
      acceptor.push(value);
    } else if(value < myLastValue) {
      throw new IllegalStateException("Not non-decreasing input (" + value + ")");
    }

    return true;
  }
}
