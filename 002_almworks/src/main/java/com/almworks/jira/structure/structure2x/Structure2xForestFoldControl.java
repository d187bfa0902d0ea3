package com.almworks.jira.structure.structure2x;

/** Where an upward fold of a 2.x forest is: the forest, the index and depth of the row visited; the fold may be stopped. */
public interface Structure2xForestFoldControl {
  Structure2xForest getForest();

  int getIndex();

  int getDepth();

  /**
   * Stops the fold; rows not yet reached are not visited.
   */
  void cancel();
}
