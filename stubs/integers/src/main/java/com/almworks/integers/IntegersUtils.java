// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import com.almworks.integers.func.IntFunction2;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.IntIntToInt;
import com.almworks.integers.func.IntProcedure2;

public class IntegersUtils {
  /** The smallest power of two not below v (1 for v below 1). */
  public static int nextHighestPowerOfTwo(int v) {
    if (v <= 1) return 1;
    return Integer.highestOneBit(v - 1) << 1;
  }

  /** Spreads the bits of a hash code. */
  public static int hash(int h) {
    h ^= (h >>> 20) ^ (h >>> 12);
    return h ^ (h >>> 7) ^ (h >>> 4);
  }

  /**
   * Sorts n items known only by index: comparator compares the items at two indexes, swapper swaps them wherever
   * they are kept.
   */
  public static void quicksort(int n, IntIntToInt comparator, IntIntProcedure swapper) {
    sort(0, n - 1, comparator, swapper);
  }

  public static void quicksort(int n, IntFunction2 comparator, IntProcedure2 swapper) {
    quicksort(n, (IntIntToInt) comparator::invoke, (IntIntProcedure) swapper::invoke);
  }

  private static void sort(int lo, int hi, IntIntToInt cmp, IntIntProcedure swap) {
    while (lo < hi) {
      if (hi - lo < 8) {
        for (int i = lo + 1; i <= hi; i++)
          for (int j = i; j > lo && cmp.invoke(j - 1, j) > 0; j--) swap.invoke(j - 1, j);
        return;
      }
      // the pivot is kept at hi; items below it gather at the front
      int mid = (lo + hi) >>> 1;
      if (mid != hi) swap.invoke(mid, hi);
      int store = lo;
      for (int i = lo; i < hi; i++) {
        if (cmp.invoke(i, hi) < 0) {
          if (i != store) swap.invoke(i, store);
          store++;
        }
      }
      if (store != hi) swap.invoke(store, hi);
      // recurse into the smaller part, loop on the larger one
      if (store - lo < hi - store) {
        sort(lo, store - 1, cmp, swap);
        lo = store + 1;
      } else {
        sort(store + 1, hi, cmp, swap);
        hi = store - 1;
      }
    }
  }

  /** Inverts the permutation in place: afterwards p[old p[i]] = i. */
  public static void reversePerm(WritableIntList p) {
    int[] inverse = new int[p.size()];
    for (int i = 0; i < inverse.length; i++) inverse[p.get(i)] = i;
    for (int i = 0; i < inverse.length; i++) p.set(i, inverse[i]);
  }
}
