package com.almworks.jira.structure.api.sync.util;

import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.carrotsearch.hppc.IntIntOpenHashMap;

/**
 * <p>Keeps an altered state of an {@link IndexedForest}: the parents of rows are taken from the forest
 * unless a move of the row has been recorded with {@link #recordMove(long, long)}.</p>
 */
public class HierarchyHelper {
  private final LongListHashIndex myIndex;
  private final IndexedForest myIndexedForest;
  /**
   * Maps a moved row's index to its new parent's index; recording another move of the same row
   * replaces the earlier one.
   */
  private final IntIntOpenHashMap myMovedIdxs = new IntIntOpenHashMap();

  public HierarchyHelper(LongListHashIndex index, IndexedForest indexedForest) {
    myIndex = index;
    myIndexedForest = indexedForest;
  }

  /**
   * A newParent absent from the index is stored as -1, so the row then reads as a root.
   */
  public void recordMove(long row, long newParent) {
    recordMove(myIndex.indexOf(row), myIndex.indexOf(newParent));
  }

  private void recordMove(int idx, int newParentIdx) {
    myMovedIdxs.put(idx, newParentIdx);
  }

  /**
   *
   * @param row child row that must exist in the source forest
   * @return the parent row or 0 if the row is a root
   */
  public long getParent(long row) {
    int parentIndex = getParentIndex(row);
    return parentIndex != -1 ? myIndexedForest.row(parentIndex) : 0L;
  }

  private int getParentIndex(long row) {
    return getParentIndex(myIndex.indexOf(row));
  }

  private int getParentIndex(int idx) {
    if (idx == -1) throw new IllegalArgumentException("index is not in the forest");
    // lget() returns the value found by the preceding containsKey, so no map change may come
    // between the two calls.
    return myMovedIdxs.containsKey(idx) ? myMovedIdxs.lget() : myIndexedForest.parent(idx);
  }

  /**
   * Checks if <code>row</code> is a descendant of <code>subtreeOwner</code>.
   * @param row the row to check; 0 is never in a subtree
   * @param subtreeOwner a top row of a subtree to check; 0 means the whole forest
   * @return true if <code>row</code> is a descendant of <code>subtreeOwner</code>
   */
  public boolean isInSubtree(long row, long subtreeOwner) {
    if (row == 0L) return false;
    if (subtreeOwner == 0L) return true;
    return isInSubtree(myIndex.indexOf(row), myIndex.indexOf(subtreeOwner));
  }

  private boolean isInSubtree(int idx, int subtreeOwnerIdx) {
    if (idx == -1) throw new IllegalArgumentException("index is not in the forest");
    if (subtreeOwnerIdx == -1) throw new IllegalArgumentException("subtreeOwnerIdx is not in the forest");
    // Follows the altered chain, so recorded moves count; it starts at the parent, so a row is
    // never in its own subtree.
    for (int parentIdx = getParentIndex(idx); parentIdx >= 0; parentIdx = getParentIndex(parentIdx)) {
      if (parentIdx == subtreeOwnerIdx) return true;
    }
    return false;
  }
}
