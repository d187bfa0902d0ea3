package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

/**
 * An item loader for issues.
 */
public abstract class IssueAttributeLoader<T> extends ItemClassAttributeLoader<Issue, T> {
  /**
   * Serves only items of the issue type, each read as an Issue object.
   */
  protected IssueAttributeLoader(@NotNull AttributeSpec<T> spec) {
    super(spec, Issue.class, CoreItemTypes.ISSUE);
  }
}
