// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class IntLongestIncreasingSubsequence {
  /** The values of a longest strictly increasing subsequence of the list, in list order. */
  public static IntList getLIS(IntList list) {
    IntList indexes = getLISIndexes(list);
    IntArray r = new IntArray(indexes.size());
    for (int i = 0; i < indexes.size(); i++) r.add(list.get(indexes.get(i)));
    return r;
  }

  /** The indexes in the list of a longest strictly increasing subsequence, ascending (patience sorting). */
  static IntList getLISIndexes(IntList list) {
    int n = list.size();
    int[] tails = new int[n]; // tails[k]: index of the smallest last value of an increasing run of length k + 1
    int[] prev = new int[n];
    int length = 0;
    for (int i = 0; i < n; i++) {
      int v = list.get(i);
      int lo = 0, hi = length;
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (list.get(tails[mid]) < v) lo = mid + 1;
        else hi = mid;
      }
      prev[i] = lo > 0 ? tails[lo - 1] : -1;
      tails[lo] = i;
      if (lo == length) length++;
    }
    int[] r = new int[length];
    for (int k = length - 1, i = length > 0 ? tails[length - 1] : -1; k >= 0; k--, i = prev[i]) r[k] = i;
    return IntArray.create(r);
  }
}
