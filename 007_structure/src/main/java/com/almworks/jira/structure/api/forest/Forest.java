package com.almworks.jira.structure.api.forest;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * A forest of issues as the older {@code StructureManager} hands it out (the current API has
 * {@link com.almworks.jira.structure.api.forest.raw.Forest}). Its members are added as callers come to need them.
 */
public interface Forest {
  int size();

  boolean isEmpty();

  /**
   * Never null, even when the forest is empty.
   */
  @NotNull
  LongList getIssues();

  @NotNull
  Forest copy();
}
