// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.func;

import com.almworks.integers.IntList;

public class IntFunctions {
  /** Compares the values at two indexes of the list, for sorting by index. */
  public static IntIntToInt comparator(IntList list) {
    return (i, j) -> Integer.compare(list.get(i), list.get(j));
  }
}
