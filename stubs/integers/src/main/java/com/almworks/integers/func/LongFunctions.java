// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.func;

import com.almworks.integers.LongList;

public class LongFunctions {
  /** Compares the values at two indexes of the list, for sorting by index. */
  public static IntIntToInt comparator(LongList list) {
    return (i, j) -> Long.compare(list.get(i), list.get(j));
  }
}
