package com.almworks.jira.structure.api.sync.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HierarchyHelperTest {
  @Test
  void parentsAndSubtreesFollowRecordedMoves() {
    // 1
    //   2
    //     3
    //   4
    // 5
    LongArray rows = LongArray.create(1, 2, 3, 4, 5);
    ArrayForest forest = new ArrayForest(rows, IntArray.create(0, 1, 2, 1, 0));
    HierarchyHelper helper = new HierarchyHelper(new LongListHashIndex(rows), new IndexedForest(forest));

    assertEquals(2, helper.getParent(3));
    assertEquals(1, helper.getParent(4));
    // A top-level row has parent 0.
    assertEquals(0, helper.getParent(5));
    assertTrue(helper.isInSubtree(3, 1));
    // A row is not in its own subtree, while 0 counts as containing every row.
    assertFalse(helper.isInSubtree(1, 1));
    assertTrue(helper.isInSubtree(5, 0));

    // Once 2's move under 5 is recorded, both parent and subtree answers follow it, and 3 moves
    // along with 2.
    helper.recordMove(2, 5);
    assertEquals(5, helper.getParent(2));
    assertTrue(helper.isInSubtree(3, 5));
    assertFalse(helper.isInSubtree(3, 1));
    // A row not in the index is refused.
    assertThrows(IllegalArgumentException.class, () -> helper.getParent(99));
  }
}
