package com.almworks.jira.structure.api.agile;

import org.jetbrains.annotations.NotNull;

/**
 * A sprint of the host's agile boards.
 */
public interface Sprint {
  /**
   * The sprint's ID on the host's agile boards.
   */
  long getId();

  @NotNull
  String getSprintName();
}
