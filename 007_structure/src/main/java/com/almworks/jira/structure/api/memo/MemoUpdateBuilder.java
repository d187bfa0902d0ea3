package com.almworks.jira.structure.api.memo;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects changes of a memo's fields, made all at once by {@link #update()}. A null value
 * clears the field.
 */
public interface MemoUpdateBuilder {
  @NotNull
  MemoUpdateBuilder setSummary(@Nullable String summary);

  @NotNull
  MemoUpdateBuilder setDescription(@Nullable String description);

  @NotNull
  MemoUpdateBuilder setAssignee(@Nullable ApplicationUser user);

  @NotNull
  MemoUpdateBuilder setDueDate(@Nullable LocalDate date);

  /**
   * Milliseconds, e.g. 2 hours is 7,200,000; null clears the estimate.
   */
  @NotNull
  MemoUpdateBuilder setOriginalEstimate(@Nullable Long milliseconds);

  @NotNull
  MemoUpdateBuilder setRemainingEstimate(@Nullable Long milliseconds);

  @NotNull
  MemoUpdateBuilder setTimeSpent(@Nullable Long milliseconds);

  /**
   * Makes all collected changes in one go; a StructureException reports that the memo could not be
   * updated.
   */
  void update() throws StructureException;
}
