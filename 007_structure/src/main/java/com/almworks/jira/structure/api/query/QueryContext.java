package com.almworks.jira.structure.api.query;

import com.almworks.integers.LongIterator;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * The forest a query runs on, read by position (index) in the forest.
 */
public interface QueryContext {
  @NotNull
  Forest getForest();

  long rowId(int index);

  @NotNull
  StructureRow row(int index);

  int depth(int index);

  /** Position of the parent, or -1 for a root. */
  int parent(int index);

  /** Position after the last row of the subtree. */
  int subtreeEnd(int index);

  boolean isIssue(int index);

  /**
   * Gives the collector each row that shows an issue with the issue's id (rows sorted or not, as told).
   */
  void resolveRowIdsToIssues(LongIterator rows, boolean sorted, LongLongProcedure rowIssueCollector);
}
