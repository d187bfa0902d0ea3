package com.almworks.jira.structure.api.column.data;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

/**
 * A field of the issue data service: the value of an issue as the text the client shows.
 */
public interface IssueDataField {
  /**
   * The context's prepared aggregates hold what the provider asked for in its request context.
   */
  String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context);
}
