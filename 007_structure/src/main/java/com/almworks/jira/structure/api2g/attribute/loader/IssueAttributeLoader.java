package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.atlassian.jira.issue.Issue;

/**
 * <p>
 *   A {@link com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader}
 *   for the values that can be computed from the {@link Issue}.
 * </p>
 *
 * @param <T> the attribute type
 */
public abstract class IssueAttributeLoader<T> extends ItemClassAttributeLoader<Issue, T> {
  public IssueAttributeLoader(AttributeSpec<T> spec) {
    // Fixes the value class to Issue and passes the issue item type string to the superclass.
    super(spec, Issue.class, "com.almworks.jira.structure:type-issue");
  }
}
