package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * Visits each parent with its list of children, from the bottom of the forest upwards.
 */
public interface ForestParentChildrenVisitor {
  /**
   * @return false to stop the visiting
   */
  boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children);
}
