package com.almworks.jira.structure.api2g.forest;

import com.atlassian.annotations.PublicApi;

/**
 * A forest of rows: row ids in depth-first order, each with its depth (0 for the top level).
 */
@PublicApi
public interface Forest {
  int size();

  long getRow(int index);

  /**
   * Depth of the row at the index. Rows from index up to getSubtreeEnd(index) are it and its
   * descendants.
   */
  int getDepth(int index);

  /**
   * @return the index right after the last descendant of the row at {@code index}
   */
  int getSubtreeEnd(int index);
}
