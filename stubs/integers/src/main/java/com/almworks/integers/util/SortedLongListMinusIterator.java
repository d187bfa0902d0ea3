// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.*;

/** The values of the sorted sequence include that the sorted sequence exclude lacks, in order. */
public class SortedLongListMinusIterator extends LongMinusIterator {
  public SortedLongListMinusIterator(LongIterable include, LongIterable exclude) {
    super(include, exclude);
  }

  public static SortedLongListMinusIterator create(LongIterable include, LongIterable exclude) {
    return new SortedLongListMinusIterator(include, exclude);
  }
}
