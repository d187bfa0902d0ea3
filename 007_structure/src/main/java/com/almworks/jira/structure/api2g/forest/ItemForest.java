package com.almworks.jira.structure.api2g.forest;

import com.almworks.jira.structure.api2g.row.StructureRow;
import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * A forest together with the rows that it holds (so the item of each row is known).
 */
@PublicApi
public interface ItemForest {
  @NotNull
  Forest getForest();

  /**
   * Implementations such as ImmutableItemForest throw IllegalArgumentException for ids not in the
   * forest.
   */
  @NotNull
  StructureRow getRow(long rowId);
}
