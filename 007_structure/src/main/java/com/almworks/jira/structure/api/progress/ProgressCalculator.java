package com.almworks.jira.structure.api.progress;

import com.almworks.jira.structure.api.StructureException;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Time-tracking totals and progress of an issue together with its sub-tree in a structure.
 */
public interface ProgressCalculator {
  /**
   * @return the totals and progress, {@link ProgressInfo#ZERO} if the issue or structure is not given or there is no
   * progress data
   */
  @NotNull
  ProgressInfo getProgressInfo(@Nullable Long structureId, @Nullable Issue issue) throws StructureException;
}
