package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a forest of new rows top to bottom: each row is added at the current level, {@link #nextLevel()}
 * goes under the last added row and {@link #prevLevel()} comes back up.
 */
public interface ItemForestBuilder extends ItemListBuilder {
  /**
   * Returns ItemForestBuilder so calls can be chained with nextLevel and prevLevel.
   */
  @NotNull
  @Override
  ItemForestBuilder nextRow(@NotNull ItemIdentity itemId, long semantics);

  @NotNull
  @Override
  default ItemForestBuilder nextRow(@NotNull ItemIdentity itemId) {
    // Shorthand for semantics 0.
    return nextRow(itemId, 0);
  }

  @NotNull
  ItemForestBuilder nextLevel();

  @NotNull
  ItemForestBuilder prevLevel();
}
