package com.almworks.jira.structure.api.column.export;

import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.Nullable;

/**
 * A row of an exported structure: an issue at a place in the hierarchy.
 */
public interface IssueRow {
  /** The issue, or null if it cannot be loaded. */
  @Nullable
  Issue getIssue();

  /**
   * Still set when getIssue returns null, because the issue may fail to load.
   */
  long getIssueId();

  int getDepth();

  boolean isExpanded();

  boolean isLeaf();
}
