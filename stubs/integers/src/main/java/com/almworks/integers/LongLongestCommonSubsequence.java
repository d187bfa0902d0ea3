// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;

public class LongLongestCommonSubsequence {
  /**
   * A longest common subsequence of two lists where each value stands at most once (one a permutation of part of the
   * other): the values of b found in a, taken in b's order, whose positions in a grow the longest way.
   */
  public static LongList getLcsForPermutation(LongList a, LongList b) {
    LongObjHppcOpenHashMap<Integer> positions = new LongObjHppcOpenHashMap<>();
    for (int i = 0; i < a.size(); i++) positions.put(a.get(i), i);
    IntArray seq = new IntArray(b.size());
    LongArray values = new LongArray(b.size());
    for (int i = 0; i < b.size(); i++) {
      Integer p = positions.get(b.get(i));
      if (p != null) {
        seq.add(p);
        values.add(b.get(i));
      }
    }
    IntList lisIndexes = IntLongestIncreasingSubsequence.getLISIndexes(seq);
    LongArray r = new LongArray(lisIndexes.size());
    for (int i = 0; i < lisIndexes.size(); i++) r.add(values.get(lisIndexes.get(i)));
    return r;
  }
}
