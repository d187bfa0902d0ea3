package com.almworks.jira.structure.structure2x;

/** Told of the rows a 2.x forest gains or loses as they are inserted or removed. */
public interface Structure2xForestChangeEventHandler {
  /**
   * Called once insertedForest is in forest at fromIndex; toIndex bounds the rows it took.
   */
  void afterForestInserted(Structure2xForest forest, int fromIndex, int toIndex, Structure2xForest insertedForest);

  /**
   * Called while forest still holds removedSubtree, so its rows can still be read there.
   */
  void beforeSubtreeRemoved(Structure2xForest forest, int fromIndex, int toIndex, Structure2xForest removedSubtree);
}
