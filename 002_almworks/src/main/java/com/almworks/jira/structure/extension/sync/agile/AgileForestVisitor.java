/*
 * Callback base for walking an agile forest. Only onStory must be implemented, while the epic,
 * level change and context reset hooks do nothing by default.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongArray;

abstract class AgileForestVisitor {
  public abstract void onStory(int row, AgileVisitorContext context);

  public void onEpic(long epic, AgileVisitorContext context) {
  }

  public void onLevelUp(AgileVisitorContext context, int currentDepth, int previousDepth, LongArray closedParentRows) {
  }

  public void onLevelDown(AgileVisitorContext context) {
  }

  public void resetContext(long row, long issue, boolean isEpic) {}
}
