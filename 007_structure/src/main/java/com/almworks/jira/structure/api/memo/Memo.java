package com.almworks.jira.structure.api.memo;

import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;

import org.jetbrains.annotations.Nullable;

/**
 * A memo item: a structure row with issue-like fields that lives only in Structure. Estimates
 * and time spent are in milliseconds.
 */
public interface Memo {
  @Nullable
  String getSummary();

  @Nullable
  String getDescription();

  @Nullable
  ApplicationUser getAssignee();

  @Nullable
  LocalDate getDueDate();

  /**
   * Milliseconds, e.g. 2 hours is 7,200,000. Null means the field is empty, as after setting it to
   * null.
   */
  @Nullable
  Long getOriginalEstimate();

  @Nullable
  Long getRemainingEstimate();

  @Nullable
  Long getTimeSpent();
}
