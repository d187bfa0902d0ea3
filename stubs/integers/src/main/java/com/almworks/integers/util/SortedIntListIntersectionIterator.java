// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.*;

/** The values common to two sorted sequences, in order. */
public class SortedIntListIntersectionIterator extends IntIntersectionIterator {
  public SortedIntListIntersectionIterator(IntIterable a, IntIterable b) {
    super(a, b);
  }
}
