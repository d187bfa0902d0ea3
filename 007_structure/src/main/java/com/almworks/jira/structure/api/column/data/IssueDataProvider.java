package com.almworks.jira.structure.api.column.data;

import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plug-in module that serves issue data fields by their specification (such as {@code structure:childcount}).
 * Returns null for a specification it does not know, so that the next provider is asked.
 */
public interface IssueDataProvider {
  /**
   * Return null for a specification this provider does not know, so the next provider is asked;
   * throw only for one it knows but cannot build.
   */
  @Nullable
  IssueDataField getIssueDataField(@NotNull String fieldSpec, @NotNull ColumnRequestContext context) throws StructureColumnException;
}
