package com.almworks.jira.structure.api.process;

import org.jetbrains.annotations.Nullable;

/**
 * Changes only the UI parameters of a process; passing null is allowed.
 */
public interface ProcessUIController {
  /**
   * Replaces the current display parameters, which getParameters on ProcessInfo returns.
   */
  void setParameters(@Nullable ProcessDisplayParameters parameters);
}
