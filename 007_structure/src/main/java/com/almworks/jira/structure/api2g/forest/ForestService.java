package com.almworks.jira.structure.api2g.forest;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.v2.ForestSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the forest source of a forest specification: a structure's forest, a query result, a transformation
 * of another forest, a user's clipboard.
 */
public interface ForestService {
  /**
   * The spec may be null.
   */
  @NotNull
  ForestSource getForestSource(@Nullable ForestSpec spec) throws StructureException;

  /** A name of the forest to show to the user (the structure's name, the query...). */
  @NotNull
  String getDisplayName(@Nullable ForestSpec spec);
}
