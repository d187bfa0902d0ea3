package com.almworks.jira.structure.api.forest.raw;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the rows of a forest from top to bottom.
 */
public interface ForestScanner {
  /**
   * Called once for each row the scan reaches; rows in skipped subtrees are not passed.
   */
  void acceptRow(@NotNull ForestScanControl control, long row);
}
