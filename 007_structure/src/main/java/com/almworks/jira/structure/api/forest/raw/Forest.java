package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.La;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A forest of rows: the rows in depth-first order with the depth of each. Methods that take a row ID
 * find it first; methods named ...AtIndex/ForIndex take its position.
 */
public interface Forest {
  /** The empty forest; it cannot be changed. */
  Forest EMPTY = new ArrayForest().makeImmutable();

  /** Positions of the children of the row at the position (-1 for the roots). */
  @NotNull
  default com.almworks.integers.IntIterator getChildrenIndicesIterator(int parentIndex) {
    // All positions are collected before returning, so the returned iterator reads this local list
    // rather than the forest.
    com.almworks.integers.IntArray r = new com.almworks.integers.IntArray();
    // Children sit exactly one level below the parent; roots are at depth 0.
    int depth = parentIndex < 0 ? 0 : getDepth(parentIndex) + 1;
    // For the roots the scan covers the whole forest; otherwise it stops at the parent's subtree
    // end, which the loop treats as exclusive.
    int end = parentIndex < 0 ? size() : getSubtreeEnd(parentIndex);
    // Starting right after the parent works because rows are in depth-first order; for the roots
    // (-1) this starts at 0.
    for (int i = parentIndex + 1; i < end; i++) {
      // Deeper rows in the range are grandchildren and are skipped. With depths [0,1,2,1] and
      // parent 0, the end is 4 and the children are at 1 and 3.
      if (getDepth(i) == depth) r.add(i);
    }
    return r.iterator();
  }

  boolean containsRow(long issue);

  void mergeForest(Forest forest, long under, long after) throws StructureException;

  void mergeForest(Forest forest, long under, long after, @Nullable ForestChangeEventHandler eventHandler) throws StructureException;

  boolean addRow(long issue, long under, long after) throws StructureException;

  @NotNull
  Forest removeSubtree(long issue, ForestChangeEventHandler eventHandler);

  @NotNull
  Forest removeSubtreeAtIndex(int index, @Nullable ForestChangeEventHandler eventHandler);

  /**
   * The forest under the row: copies of its children's subtrees, the children being the roots; for row 0 a copy
   * of the whole forest; null if the row is not in the forest.
   */
  @Nullable
  ArrayForest copySubforest(long issue);

  /** The forest under the row at the index (see {@link #copySubforest(long)}); null for a negative index. */
  @Nullable
  ArrayForest copySubforestAtIndex(int index);

  int getSubtreeEnd(int index);

  @NotNull
  LongList getRows();

  @NotNull
  IntList getDepths();

  long getRow(int index);

  int getDepth(int index);

  long getParent(long issue);

  int getParentIndex(int index);

  int getPathIndexAtDepth(int index, int depth);

  long getPrecedingSibling(long issue);

  int getPrecedingSiblingIndex(int i);

  /** The index of the next sibling of the row at the index, or -1 if there is none. */
  int getNextSiblingIndex(int i);

  long getPrecedingSiblingForIndex(int index);

  @NotNull
  LongArray getPrecedingSiblings(long issue);

  @NotNull
  LongArray getPrecedingSiblingsForIndex(int index);

  @NotNull
  LongArray getChildren(long issue);

  @NotNull
  LongArray getChildrenAtIndex(int index);

  @NotNull
  LongArray getRoots();

  @NotNull
  Forest filter(La<Long, ?> filter);

  /** The forest without the rows that the filter rejects, each removed with its whole subtree. */
  @NotNull
  Forest filterHardest(La<Long, ?> filter);

  @NotNull
  Forest filterSoft(La<Long, ?> filter);

  @NotNull
  Forest makeImmutable();

  int size();

  @NotNull
  ArrayForest copy();

  @NotNull
  Forest filterForRow(long issue);

  boolean moveSubtree(long issue, long under, long after) throws StructureException;

  boolean moveSubtree(long issue, long under, long after, @Nullable ForestChangeEventHandler eventHandler) throws StructureException;

  int moveSubtreeAtIndex(int index, long under, long after, @Nullable ForestChangeEventHandler eventHandler) throws StructureException;

  int indexOf(long issue);

  boolean isEmpty();

  @NotNull
  String toFullString();

  long getLastChild(long parent);

  long getLastChildByIndex(int parentIndex);

  <T, C> C foldUpwards(ForestParentChildrenClosure<T, C> closure);

  void visitParentChildrenUpwards(final ForestParentChildrenVisitor visitor);

  @NotNull
  LongArray getPath(long issue);

  @NotNull
  LongArray getPathForIndex(int idx);

  @NotNull
  LongArray getParentPathForIndex(int index);

  @NotNull
  Forest removeSubtree(long issue);

  /** A copy of the row's subtree: the row (as the only root) and the rows under it; empty if the row is not there. */
  @NotNull
  default Forest subtree(long row) {
    return subtreeAtIndex(indexOf(row));
  }

  /** A copy of the subtree of the row at the index (see {@link #subtree(long)}). */
  @NotNull
  default Forest subtreeAtIndex(int index) {
    return new ArrayForest(this).subtreeAtIndex(index);
  }

  default boolean isImmutable() {
    // Mutable unless an implementation overrides this.
    return false;
  }

  /** Passes the rows to the scanner from top to bottom; the scanner may skip subtrees or stop. */
  void scanDownwards(@NotNull ForestScanner scanner);
}
