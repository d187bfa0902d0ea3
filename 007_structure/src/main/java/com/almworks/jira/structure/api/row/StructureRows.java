package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.CoreIdentities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks on rows by the type of their item.
 */
public class StructureRows {
  public static boolean isItemType(@Nullable StructureRow row, @Nullable String itemType) {
    // A null itemType gives false, because equals is called on the row's type.
    return row != null && row.getItemId().getItemType().equals(itemType);
  }

  public static boolean isGenerator(@Nullable StructureRow row) {
    return row != null && CoreIdentities.isGenerator(row.getItemId());
  }

  public static boolean isEffector(@Nullable StructureRow row) {
    return row != null && CoreIdentities.isEffector(row.getItemId());
  }

  public static boolean isAutomation(@Nullable StructureRow row) {
    return row != null && CoreIdentities.isAutomation(row.getItemId());
  }

  public static boolean isLoopMarker(@Nullable StructureRow row) {
    return row != null && CoreIdentities.isLoopMarker(row.getItemId());
  }

  public static boolean isSuperRoot(@Nullable StructureRow row) {
    // Checked by type. SuperRootRow is final with a private constructor, so SUPER_ROOT_ROW is its
    // only instance.
    return row instanceof SuperRootRow;
  }

  /** The row without its item object. */
  @NotNull
  public static StructureRow makeShallow(@NotNull StructureRow row) {
    // The row itself is returned only when its class is exactly ShallowRow. DummyRow, SimpleRow
    // and SuperRootRow are copied into a new ShallowRow.
    return row instanceof ShallowRow && row.getClass() == ShallowRow.class ? row : new ShallowRow(row.getRowId(), row.getItemId(), row.getSemantics());
  }
}
