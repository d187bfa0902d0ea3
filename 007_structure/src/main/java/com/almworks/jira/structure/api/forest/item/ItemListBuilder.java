package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * Receives a sequence of new rows, one per item.
 */
public interface ItemListBuilder {
  @NotNull
  ItemListBuilder nextRow(@NotNull ItemIdentity itemId, long semantics);

  @NotNull
  default ItemListBuilder nextRow(@NotNull ItemIdentity itemId) {
    // Shorthand for semantics 0.
    return nextRow(itemId, 0);
  }
}
