/*
 * Merges two ascending long iterators into one ascending sequence for FindingLongIterator, which
 * calls findNext to advance and getNext to read the found value. Each source keeps one look-ahead
 * value with a state flag, and a value at the head of both sources at once is emitted only once.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.util.FindingLongIterator;

public class SortedLongUnionIterator extends FindingLongIterator {
  private final LongIterator myFirst;
  private final LongIterator mySecond;
  private long myNext;
  private long myFirstValue;
  private long mySecondValue;
  private int myFirstState; // 0 for unread, -1 for finished, 1 for ready
  private int mySecondState;

  public SortedLongUnionIterator(LongIterator first, LongIterator second) {
    myFirst = first;
    mySecond = second;
  }

  public static SortedLongUnionIterator create(LongIterable first, LongIterable second) {
    return new SortedLongUnionIterator(first.iterator(), second.iterator());
  }

  /**
   * Trace with first = 1,3 and second = 2,3: the calls yield 1, then 2, then 3 (resetting both
   * flags), then false.
   */
  protected boolean findNext() {
    if (myFirstState == 0) {
      myFirstState = myFirst.hasNext() ? 1 : -1;
      if (myFirstState == 1)
        myFirstValue = myFirst.nextValue();
    }
    if (mySecondState == 0) {
      mySecondState = mySecond.hasNext() ? 1 : -1;
      if (mySecondState == 1)
        mySecondValue = mySecond.nextValue();
    }
    if (myFirstState < 0 && mySecondState < 0)
      return false;
    if (myFirstState < 0) {
      mySecondState = 0; // read the next value on the next call
      myNext = mySecondValue;
    } else if (mySecondState < 0) {
      myFirstState = 0;
      myNext = myFirstValue;
    } else {
      // When the heads are equal, both states reset, so the shared value is consumed from each
      // source but returned once.
      myNext = Math.min(myFirstValue, mySecondValue);
      if (myNext == myFirstValue)
        myFirstState = 0;
      if (myNext == mySecondValue)
        mySecondState = 0;
    }
    return true;
  }

  protected long getNext() {
    return myNext;
  }
}
