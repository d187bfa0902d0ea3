/*
 * Listens to forest change events and turns them into ForestOp records. A subtree removal followed
 * by the insertion of that same forest object becomes a Move. An insertion that begins where the
 * pending add ends, at no shallower depth, is merged into that add. The parent and ancestor issues
 * of touched positions gather in two set builders, are attached to each op, and are then cleared.
 * getForestOps flushes any pending add against the given forest before returning the list.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestChangeEventHandler;
import com.almworks.jira.structure.api.forest.ForestOp;

import java.util.ArrayList;
import java.util.List;

public class MergeDecomposingEventHandler implements ForestChangeEventHandler {
  private final List<ForestOp> myForestOps = new ArrayList<ForestOp>();
  private final LongSetBuilder myParents = new LongSetBuilder();
  private final LongSetBuilder myAncestors = new LongSetBuilder();

  /**
   * These fields hold a pending move between its removal and its insertion.
   */
  private boolean myMoveInProgress;
  private Forest myLastRemovedForest;
  private LongList myParentPathFrom;
  private int myMoveFromIndex = -1;
  private long myAfterFrom;

  /**
   * This is the range [from, to) of the pending add in the current forest, with -1 when there is
   * none.
   */
  private int myAddFromIndex = -1;
  private int myAddToIndex = -1;

  public MergeDecomposingEventHandler() {
  }

  public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
    // A removal first closes any pending add, while the forest still has the indexes that add
    // recorded.
    finishAddOp(forest);
    collect(forest, fromIndex);
    assert removedSubtree != null;
    // Every removal must be answered by its insertion before another removal comes.
    assert !myMoveInProgress;
    myMoveInProgress = true;
    myLastRemovedForest = removedSubtree;
    myParentPathFrom = forest.getParentPathForIndex(fromIndex);
    myMoveFromIndex = fromIndex;
    myAfterFrom = forest.getPrecedingSiblingForIndex(fromIndex);
  }

  public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {
    assert insertedForest != null;
    if (myMoveInProgress) {
      // The insertion must be the very object that was removed, compared by identity.
      assert myLastRemovedForest == insertedForest;
      assert myAddFromIndex < 0;
      assert myAddToIndex < 0;
      collect(forest, fromIndex);
      LongArray pathTo = forest.getParentPathForIndex(fromIndex);
      long afterTo = forest.getPrecedingSiblingForIndex(fromIndex);
      int direction = 0;
      // The direction compares the insertion index with the removal index; removed at 5 and
      // inserted at 2 gives -1.
      if (fromIndex > myMoveFromIndex)
        direction = 1;
      else if (fromIndex < myMoveFromIndex)
        direction = -1;
      recordMove(insertedForest, myParentPathFrom, myAfterFrom, pathTo, afterTo, direction);
      // The sets are cleared after the move so that the next op starts with none.
      myParents.clear(true);
      myAncestors.clear(true);
    }
    else if (fromIndex == myAddToIndex && forest.getDepth(fromIndex) >= forest.getDepth(myAddFromIndex)) {
      // insertion continues the pending add right after it, so it is merged into the same operation
      collect(forest, fromIndex);
      myAddToIndex = toIndex;
    } else {
      // Otherwise the pending add is closed and a new one is started at this insertion.
      finishAddOp(forest);
      collect(forest, fromIndex);
      myAddFromIndex = fromIndex;
      myAddToIndex = toIndex;
    }
    // Move state is reset after every insertion, whichever branch ran.
    myMoveInProgress = false;
    myLastRemovedForest = null;
    myParentPathFrom = null;
    myMoveFromIndex = -1;
    myAfterFrom = 0;
  }

  private void finishAddOp(Forest forest) {
    if (myAddFromIndex < 0)
      return;
    // The pending range must be non-empty, because depths.get(0) below reads its first row.
    LongArray issues = new LongArray(forest.getIssues().subList(myAddFromIndex, myAddToIndex));
    IntArray depths = new IntArray(forest.getDepths().subList(myAddFromIndex, myAddToIndex));
    // Depths are shifted so the added block's first row is at depth 0; for example, depths 3,4,4
    // become 0,1,1.
    int depth = depths.get(0);
    for (int i = 0; i < depths.size(); i++)
      depths.set(i, depths.get(i) - depth);
    ArrayForest addedForest = new ArrayForest(issues, depths, true);
    LongArray parentPath = forest.getParentPathForIndex(myAddFromIndex);
    long after = forest.getPrecedingSiblingForIndex(myAddFromIndex);
    myForestOps.add(new ForestOp.Add(addedForest, parentPath, after, getRecordedParents(), getRecordedAncestors()));
    myAddToIndex = -1;
    myAddFromIndex = -1;

    // The sets are cleared only after they have been attached to the Add op.
    myParents.clear(true);
    myAncestors.clear(true);
  }

  private LongArray getRecordedAncestors() {
    return new LongArray(myAncestors.toLongArray());
  }

  private LongArray getRecordedParents() {
    return new LongArray(myParents.toLongArray());
  }

  private void collect(Forest forest, int fromIndex) {
    // The direct parent goes into myParents and the whole chain up to the root into myAncestors. A
    // top-level position adds nothing.
    int parentIndex = forest.getParentIndex(fromIndex);
    if (parentIndex >= 0) {
      myParents.add(forest.getIssue(parentIndex));
      while (parentIndex >= 0) {
        myAncestors.add(forest.getIssue(parentIndex));
        parentIndex = forest.getParentIndex(parentIndex);
      }
    }
  }

  private void recordMove(Forest moved, LongList pathFrom, long afterFrom, LongList pathTo, long afterTo,
    int direction)
  {
    // The root of the moved subtree, issue 0, is recorded as the moved issue.
    myForestOps.add(new ForestOp.Move(moved.getIssue(0), moved, pathFrom, afterFrom, pathTo, afterTo, direction,
      getRecordedParents(), getRecordedAncestors()));
  }

  public MergeDecomposingEventHandler clear() {
    myForestOps.clear();
    myParents.clear(true);
    myAncestors.clear(true);
    myMoveInProgress = false;
    myLastRemovedForest = null;
    myParentPathFrom = null;
    myMoveFromIndex = -1;
    myAfterFrom = 0;
    myAddFromIndex = -1;
    myAddToIndex = -1;
    return this;
  }

  public List<ForestOp> getForestOps(Forest forest) {
    // The internal list itself is returned, so a later clear() empties what the caller holds.
    finishAddOp(forest);
    return myForestOps;
  }
}
