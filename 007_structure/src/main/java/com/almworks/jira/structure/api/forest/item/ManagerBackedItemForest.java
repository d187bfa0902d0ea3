package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts a raw forest to ItemForest by resolving every row id through the row manager, so a row
 * missing from the manager fails on lookup rather than at construction.
 */
public class ManagerBackedItemForest implements ItemForest {
  /**
   * The forest is held as given, not copied; changes to it show here.
   */
  @NotNull
  private final Forest myForest;
  @NotNull
  private final RowManager myRowManager;

  @NotNull
  private final ItemAccessMode myAccessMode;

  public ManagerBackedItemForest(@NotNull Forest forest, @NotNull RowManager rowManager) {
    // Uses ItemAccessMode.NORMAL_ACCESS for the one-argument getRow.
    this(forest, rowManager, ItemAccessMode.NORMAL_ACCESS);
  }

  /** Rows are read with the given item access mode (e.g. without the access check). */
  public ManagerBackedItemForest(@NotNull Forest forest, @NotNull RowManager rowManager, @NotNull ItemAccessMode accessMode) {
    myForest = forest;
    myRowManager = rowManager;
    myAccessMode = accessMode;
  }

  @NotNull
  @Override
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId) throws MissingRowException {
    // Uses the mode fixed at construction.
    return myRowManager.getRow(rowId, myAccessMode);
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode accessMode) throws MissingRowException {
    // The caller's mode wins here; the one fixed at construction is not used.
    return myRowManager.getRow(rowId, accessMode);
  }

  @Override
  public String toString() {
    // Prints the whole forest, not only its size, so this can be large for big forests.
    return myForest.toFullString();
  }
}
