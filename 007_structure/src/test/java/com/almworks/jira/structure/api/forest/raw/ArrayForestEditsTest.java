package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ArrayForestEditsTest {
  // 1
  //   2
  //     3
  //   4
  // 5
  private static ArrayForest forest() {
    // Rows by index: 0 is 1, 1 is 2, 2 is 3, 3 is 4, 4 is 5.
    return new ArrayForest(LongArray.create(1, 2, 3, 4, 5), IntArray.create(0, 1, 2, 1, 0), true);
  }

  @Test
  void listClosureGivesChildValuesInChildOrder() {
    // each row's value is its id followed by the values of its children, in order
    List<String> roots = forest().foldUpwards(new ForestParentChildrenListClosure<String>() {
      @Override
      public String visitRow(@NotNull ForestIterationControl fold, long row, @NotNull LongList children,
        @Nullable List<String> carry)
      {
        // Carry holds one value per child, in child order, and is null for a row with no children.
        assertEquals(children.size(), carry == null ? 0 : carry.size());
        return carry == null ? String.valueOf(row) : row + "(" + String.join(",", carry) + ")";
      }
    });
    // The result has one value per top-level row.
    assertEquals(List.of("1(2(3),4)", "5"), roots);
  }

  @Test
  void nextSiblingSkipsTheSubtree() {
    ArrayForest f = forest();
    // Takes and returns row indices: from 2 (index 1) it skips 3 and lands on 4 (index 3); a last
    // child gives -1.
    assertEquals(3, f.getNextSiblingIndex(1));
    assertEquals(-1, f.getNextSiblingIndex(3));
    assertEquals(4, f.getNextSiblingIndex(0));
    assertEquals(-1, f.getNextSiblingIndex(2));
  }

  @Test
  void addForestGoesAfterTheSiblingsSubtree() {
    ArrayForest f = forest();
    // The added 7(8) goes under 1 after the whole subtree of 2, so it comes after 3, at depth 1.
    f.addForest(1, 2, new ArrayForest(LongArray.create(7, 8), IntArray.create(0, 1), true));
    assertEquals(LongArray.create(1, 2, 3, 7, 8, 4, 5), f.getRows());
    assertEquals(IntArray.create(0, 1, 2, 1, 2, 1, 0), f.getDepths());
  }
}
