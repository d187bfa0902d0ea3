package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;

import org.jetbrains.annotations.NotNull;

/**
 * The row manager with the operations that only the plugin's own storage code uses.
 */
public interface RowManagerInternals extends RowManager {
  /**
   * Stores a row under a given persistent id (restoring from a backup).
   */
  long restoreRow(long rowId, @NotNull ItemIdentity itemId, long semantics);

  /**
   * Adds to the collector those of the given rows that are persistent and show an item of the given type.
   */
  void filterPersistentRowsByItemType(LongList rows, String itemType, LongCollector collector);
}
