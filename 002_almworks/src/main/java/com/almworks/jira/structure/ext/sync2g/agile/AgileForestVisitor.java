/*
 * Callbacks for AgileSyncUtils.visitForest; only onStory must be implemented, and the others do
 * nothing by default.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongArray;

abstract class AgileForestVisitor {
  public void onEpic(long epicIssue, AgileVisitorContext context) {
  }

  /**
   * Called for each row before onEpic or onStory.
   */
  public void resetContext(long row, long issue, boolean epic) {
  }

  public void onLevelUp(AgileVisitorContext context, int depth, int prevDepth, LongArray prevRows) {
  }

  public void onLevelDown(AgileVisitorContext context) {
  }

  public abstract void onStory(int i, long epic, AgileVisitorContext context);
}
