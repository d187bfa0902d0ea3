/*
 * Adds lookup of row ids by item type string to a forest source; the default getGeneratorRows runs
 * that lookup with the fixed generator type key.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.ForestSource;

import org.jetbrains.annotations.NotNull;

public interface ItemTypeAwareForestSource extends ForestSource {
  @NotNull
  LongSet getRowsByItemType(@NotNull String itemType);

  @NotNull
  default LongSet getGeneratorRows() {
    return getRowsByItemType("com.almworks.jira.structure:type-generator");
  }
}
