package com.almworks.jira.structure.api.planningtask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and changes planning tasks.
 */
public interface PlanningTaskManager {
  /**
   * @return the task, or null if there is none with this id (or it is not accessible)
   */
  @Nullable
  PlanningTask getPlanningTask(long id);

  /**
   * Nothing changes until update() is called on the returned builder.
   */
  @NotNull
  PlanningTaskUpdateBuilder getUpdateBuilder(long id);
}
