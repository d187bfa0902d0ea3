package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntList;
import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * Handle given to a {@link ForestScanner} for the current row of a scan.
 */
public interface ForestScanControl {
  @NotNull
  Forest getForest();

  /**
   * Position of the current row in getForest(), in the same numbering as getParentIndex() and the
   * indexes the skip methods return.
   */
  int getIndex();

  /**
   * Depth of the current row; skipParentSubtree takes a depth on the same scale.
   */
  int getDepth();

  /** Position of the current row's parent, or -1 for a root. */
  int getParentIndex();

  /** The parent row of the current row, or 0 for a root. */
  long getParent();

  /** Indexes of the ancestors of the current row, from the root down. */
  @NotNull
  IntList getParentPathIndexes();

  /** Rows of the current row's subtree, the row itself first. */
  @NotNull
  LongList getSubtreeRows();

  /** The scan goes on after the current row's subtree. @return the index where it goes on */
  int skipSubtree();

  /** The scan goes on after the subtree of the current row's ancestor at the depth. @return the index where it goes on */
  int skipParentSubtree(int depth);

  /** Stops the scan. */
  void cancel();
}
