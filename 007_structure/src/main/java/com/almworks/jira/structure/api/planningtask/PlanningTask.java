package com.almworks.jira.structure.api.planningtask;

import com.almworks.jira.structure.api.agile.Sprint;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;

import org.jetbrains.annotations.Nullable;

/**
 * A planning task item: a task planned in Structure before it becomes an issue. Estimates are in
 * milliseconds.
 */
public interface PlanningTask {
  @Nullable
  String getSummary();

  @Nullable
  String getDescription();

  @Nullable
  String getEnvironment();

  @Nullable
  ApplicationUser getAssignee();

  @Nullable
  ApplicationUser getReporter();

  @Nullable
  LocalDate getDueDate();

  /**
   * Milliseconds, e.g. 90 minutes is 5,400,000. Null means the field is empty.
   */
  @Nullable
  Long getOriginalEstimate();

  @Nullable
  Long getRemainingEstimate();

  /**
   * Null when the task is in no sprint.
   */
  @Nullable
  Sprint getSprint();
}
