/*
 * Records, for each subtree removal and each forest insertion, the issue at the parent row of the
 * change and every issue on the path from that parent up to a top-level row. The issues go into
 * two set builders. Callers read them through getParents and getAncestors, and clear resets both
 * builders for the next batch of events.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestChangeEventHandler;

public class RootPathCollectingEventHandler implements ForestChangeEventHandler {
  private final LongSetBuilder myParents = new LongSetBuilder();
  private final LongSetBuilder myAncestors = new LongSetBuilder();

  public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
    collect(forest, fromIndex);
  }

  public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {
    collect(forest, fromIndex);
  }
  
  private void collect(Forest forest, int fromIndex) {
    // fromIndex is the first removed or inserted row. A negative parent index marks a top-level
    // row, so nothing is recorded. For example, if row 5 has parent 2 and row 2 has parent -1, the
    // issue at row 2 goes into both sets.
    int parentIndex = forest.getParentIndex(fromIndex);
    if (parentIndex >= 0) {
      myParents.add(forest.getIssue(parentIndex));
      for (; parentIndex >= 0; parentIndex = forest.getParentIndex(parentIndex)) {
        myAncestors.add(forest.getIssue(parentIndex));
      }
    }
  }

  public LongList getParents() {
    return new LongArray(myParents.toLongArray());
  }

  public LongList getAncestors() {
    return new LongArray(myAncestors.toLongArray());
  }

  public ForestChangeEventHandler clear() {
    myParents.clear(true);
    myAncestors.clear(true);
    return this;
  }
}
