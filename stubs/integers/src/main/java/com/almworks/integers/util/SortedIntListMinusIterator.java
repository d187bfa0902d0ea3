// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.*;

/** The values of the sorted sequence include that the sorted sequence exclude lacks, in order. */
public class SortedIntListMinusIterator extends IntMinusIterator {
  public SortedIntListMinusIterator(IntIterable include, IntIterable exclude) {
    super(include, exclude);
  }
}
