package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access of one load to the values of forest attributes over one version of a forest.
 */
public interface ForestCacheAccessor extends CacheAccessor<Long> {
  /**
   * The forest version whose rows are the keys of the values this accessor gives.
   */
  @NotNull
  Forest getForest();

  @Nullable
  ForestGenerationMeta getForestGenerationMeta();

  @NotNull
  ForestValidationMeta getValidationMeta();

  /** Whether no other row of the forest shows the item. */
  boolean isUniqueInForest(@NotNull ItemIdentity itemId);
}
