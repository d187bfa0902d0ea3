package com.almworks.integers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PermutationsTest {
  @Test
  void lcsOfPermutationKeepsTheLongestRunInOrder() {
    // [a, b, c, d] reordered to [b, c, d, a]: b, c, d stay, a moves
    LongList lcs = LongLongestCommonSubsequence.getLcsForPermutation(LongArray.create(1, 2, 3, 4), LongArray.create(2, 3, 4, 1));
    assertEquals(LongArray.create(2, 3, 4), lcs);
  }

  @Test
  void reversePermInvertsThePermutation() {
    // sub-tasks [30, 10, 20] sort to [10, 20, 30] with perm [1, 2, 0], which inverts to [2, 0, 1]
    IntArray perm = IntArray.create(1, 2, 0);
    IntegersUtils.reversePerm(perm);
    assertEquals(IntArray.create(2, 0, 1), perm);
  }
}
