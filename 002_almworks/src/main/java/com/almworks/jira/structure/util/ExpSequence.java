/*
 * Yields startValue, then each value multiplied by base, without end; start 1 and base 2 give 1,
 * 2, 4, 8.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntFindingIterator;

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
