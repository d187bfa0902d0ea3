package com.almworks.jira.structure.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;

/**
 * The longest common subsequence of two int lists: the longest list of values that appear in both
 * lists in the same order (not necessarily next to each other). Synchronizers use it to find the
 * rows that are already in the right relative order and can stay where they are.
 */
public class IntLongestCommonSequence {
  private IntLongestCommonSequence() {
  }

  /**
   * @return the common subsequence, in order (one of them, if there are several of the longest length)
   */
  public static IntList getLCS(IntList a, IntList b) {
    // Time and memory grow with n * m: two lists of 10,000 values need a table of about 400 MB.
    // Empty lists give an empty result.
    int n = a.size();
    int m = b.size();
    // lengths[i][j] is the length of the LCS of a[i..] and b[j..]
    int[][] lengths = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      for (int j = m - 1; j >= 0; j--) {
        lengths[i][j] = a.get(i) == b.get(j)
          ? lengths[i + 1][j + 1] + 1
          : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
      }
    }
    // Walks the table forward. On a tie it skips in a: a = [1, 2, 3, 4], b = [2, 4, 3] gives [2,
    // 4].
    IntArray result = new IntArray(lengths[0][0]);
    int i = 0;
    int j = 0;
    while (i < n && j < m) {
      if (a.get(i) == b.get(j)) {
        result.add(a.get(i));
        i++;
        j++;
      } else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
        i++;
      } else {
        j++;
      }
    }
    return result;
  }
}
