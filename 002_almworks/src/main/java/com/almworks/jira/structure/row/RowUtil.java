package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * Checks on rows that generators make before they read a row's item.
 */
public class RowUtil {
  private RowUtil() {
  }

  /**
   * A row's item is visible when the row gives it out; rows already checked as visible are not
   * asked again.
   */
  public static boolean isVisibleItem(@NotNull StructureRow row) {
    // The precheck comes first so that a row already checked doesn't read its item; a null item
    // means not visible.
    return PrecheckedRow.isItemVisibleForSure(row) || row.getItem(Object.class) != null;
  }

  public static boolean isVisibleIssue(@NotNull StructureRow row) {
    // A row that doesn't show an issue is false here, and its item is then not read.
    return CoreIdentities.isIssue(row.getItemId()) && isVisibleItem(row);
  }
}
