package com.almworks.jira.structure.api.item;

import org.jetbrains.annotations.NotNull;

/**
 * An item type that finds, among many items, those that no longer exist.
 */
public interface DeadItemsCheckingItemType {
  void filterDead(@NotNull ItemIdentitySet items, @NotNull ItemIdentitySet deadCollector);
}
