package com.almworks.jira.structure.row;

/**
 * A row store that can tell how many rows it holds (for statistics).
 */
public interface RowCounter {
  /**
   * An int; RowStatisticSource reports it as a double.
   */
  int getTotalRowCount();
}
