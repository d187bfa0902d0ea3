package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ForestService {
  /**
   * The spec may be null; the result is the source for the forest the spec names.
   */
  ForestSource getForestSource(@Nullable ForestSpec spec) throws StructureException;

  String getDisplayName(@Nullable ForestSpec spec);

}
