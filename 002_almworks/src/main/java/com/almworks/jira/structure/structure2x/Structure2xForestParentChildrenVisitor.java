package com.almworks.jira.structure.structure2x;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/** Visits each issue of a 2.x forest with its children, bottom up; false stops the visit. */
public interface Structure2xForestParentChildrenVisitor {
  /**
   * Children is never null; an issue without children gets an empty list.
   */
  boolean visit(@NotNull Structure2xForest forest, long issue, @NotNull LongList children);
}
