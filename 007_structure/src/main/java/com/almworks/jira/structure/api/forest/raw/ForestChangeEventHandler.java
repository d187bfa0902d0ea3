package com.almworks.jira.structure.api.forest.raw;

/**
 * Told of the changes made to a forest as they happen; the indexes refer to the forest at that moment.
 */
public interface ForestChangeEventHandler {
  /**
   * Called once the rows are in, so the indexes point at the inserted rows in the changed forest.
   */
  void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest);

  /**
   * Called while the subtree is still there, so its indexes are still valid.
   */
  void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree);
}
