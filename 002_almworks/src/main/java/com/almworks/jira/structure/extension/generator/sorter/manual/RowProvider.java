package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rows for the manual sorter: the rows an update changes (not yet known to the row manager) first, then the row
 * manager's.
 */
public class RowProvider {
  private final RowManager myRowManager;
  @Nullable
  private final Map<Long, StructureRow> myChangedRows;

  public RowProvider(@NotNull RowManager rowManager, @Nullable Map<Long, StructureRow> changedRows) {
    myRowManager = rowManager;
    myChangedRows = changedRows;
  }

  @NotNull
  public StructureRow getRow(long rowId) {
    // A changed row wins over the row manager's row with the same id.
    StructureRow row = myChangedRows == null ? null : myChangedRows.get(rowId);
    return row != null ? row : myRowManager.getRow(rowId);
  }

  /** Whether a grouper made the row (a group, or a row placed under one). */
  public boolean isGroup(long rowId, @NotNull GeneratorDriver.DriverContext context) {
    // Row id 0 is never a group, whatever the context says.
    return rowId != 0 && context.getCreator(rowId) instanceof GrouperDriver;
  }
}
