package com.almworks.jira.structure.api.item;

import java.util.Collection;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * An item type that reads many items at once; the consumer gets each item that exists.
 */
public interface BulkAccessibleItemType<T> {
  /**
   * Items that do not exist are skipped, so the consumer may be called fewer times than there are
   * IDs.
   */
  void accessItems(@NotNull Collection<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, T> consumer);
}
