// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.*;

/** The values common to two sorted sequences, in order. */
public class SortedLongListIntersectionIterator extends LongIntersectionIterator {
  public SortedLongListIntersectionIterator(LongIterable a, LongIterable b) {
    super(a, b);
  }
}
