package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored change history of generic items: records are added as items change, read by record id or by item.
 */
public interface GenericItemHistoryManager {
  void addRecords(@NotNull List<GenericItemHistoryRecord> records);

  /** The record of a change-history-group identity, or null. */
  @Nullable
  GenericItemHistoryRecord getRecord(@NotNull ItemIdentity recordId);

  /**
   * Records go to the consumer one at a time instead of being returned as a list.
   */
  void loadRecords(@NotNull Collection<ItemIdentity> recordIds, @NotNull Consumer<GenericItemHistoryRecord> consumer);

  /** The records of the given generic items, oldest first. */
  void loadRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds, @NotNull Consumer<GenericItemHistoryRecord> consumer);

  /**
   * Removes every record of the given items, not single changes.
   */
  void removeRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds);
}
