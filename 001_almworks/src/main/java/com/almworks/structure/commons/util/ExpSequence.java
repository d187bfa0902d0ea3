/*
 * Endless geometric sequence of ints: each findNext yields the current value and then multiplies
 * it by the base, so start 3 and base 2 yield 3, 6, 12, and so on.
 */
package com.almworks.structure.commons.util;

import com.almworks.integers.IntFindingIterator;

/**
 * Sequence startValue, startValue * base, startValue * base ^ 2, ...
 */
public final class ExpSequence extends IntFindingIterator {
  private final int myBase;
  private int myValue;

  public ExpSequence(int startValue, int base) {
    myValue = startValue;
    myBase = base;
  }

  protected boolean findNext() {
    myNext = myValue;
    myValue *= myBase;
    return true;
  }
}
