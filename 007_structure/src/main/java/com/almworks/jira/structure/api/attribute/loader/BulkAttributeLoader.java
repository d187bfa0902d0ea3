package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.item.ItemForest;

import org.jetbrains.annotations.NotNull;

/**
 * A loader that loads its rows' values in bulk before they are asked one by one.
 */
public interface BulkAttributeLoader {
  /**
   * Receives all the rows that will be asked, so their values can be loaded in one pass.
   */
  void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context);
}
