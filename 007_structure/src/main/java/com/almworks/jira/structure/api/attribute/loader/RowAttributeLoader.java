package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.item.ItemForest;

import org.jetbrains.annotations.NotNull;

/**
 * Loads values by row.
 */
public interface RowAttributeLoader<T> extends AttributeLoader<T> {
  /** Called before the values of these rows are loaded, to load them in bulk. */
  default void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
  }

  /** True if a row's value may depend on any row of the forest, not only on related ones. */
  default boolean isWholeForestDependent() {
    // False by default: a value depends only on rows related to its row.
    return false;
  }
}
