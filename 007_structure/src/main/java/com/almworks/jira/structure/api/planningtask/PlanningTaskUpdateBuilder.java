package com.almworks.jira.structure.api.planningtask;

import com.almworks.jira.structure.api.agile.Sprint;
import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects changes of a planning task's fields, made all at once by {@link #update()}. A null
 * value clears the field.
 */
public interface PlanningTaskUpdateBuilder {
  @NotNull
  PlanningTaskUpdateBuilder setSummary(@Nullable String summary);

  @NotNull
  PlanningTaskUpdateBuilder setDescription(@Nullable String description);

  @NotNull
  PlanningTaskUpdateBuilder setEnvironment(@Nullable String value);

  @NotNull
  PlanningTaskUpdateBuilder setAssignee(@Nullable ApplicationUser user);

  @NotNull
  PlanningTaskUpdateBuilder setReporter(@Nullable ApplicationUser user);

  @NotNull
  PlanningTaskUpdateBuilder setDueDate(@Nullable LocalDate date);

  @NotNull
  PlanningTaskUpdateBuilder setOriginalEstimate(@Nullable Long milliseconds);

  @NotNull
  PlanningTaskUpdateBuilder setRemainingEstimate(@Nullable Long milliseconds);

  @NotNull
  PlanningTaskUpdateBuilder setSprint(@Nullable Sprint sprint);

  void update() throws StructureException;
}
