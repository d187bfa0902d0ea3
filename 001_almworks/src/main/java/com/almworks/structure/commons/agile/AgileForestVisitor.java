/*
 * Callback base for visitForest. Every hook except onStory defaults to doing nothing, so a
 * subclass overrides only the events it needs.
 */
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongArray;

public abstract class AgileForestVisitor {
  public void onEpic(long epic, AgileVisitorContext ctx) {

  }

  public void resetContext(long row, long issueId, boolean epic) {}

  public void onLevelUp(AgileVisitorContext ctx, int depth, int lastDepth, LongArray removed ) {

  }

  public void onLevelDown(AgileVisitorContext ctx) {

  }

  public abstract void onStory(int index, final AgileVisitorContext landedRowContext);
}
