package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts a raw forest to ItemForest by resolving every row id through the row manager, so a row
 * missing from the manager fails on lookup rather than at construction.
 */
public class ManagerBackedItemForest implements ItemForest {
  @NotNull
  private final Forest myForest;
  @NotNull
  private final RowManager myRowManager;

  public ManagerBackedItemForest(@NotNull Forest forest, @NotNull RowManager rowManager) {
    myForest = forest;
    myRowManager = rowManager;
  }

  @NotNull
  @Override
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId) throws MissingRowException {
    return myRowManager.getRow(rowId);
  }

  @Override
  public String toString() {
    // Prints the whole forest, not only its size, so this can be large for big forests.
    return myForest.toFullString();
  }
}
