/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project.version;

public interface Version extends com.atlassian.jira.project.ProjectConstant {
  Long getId();
  String getName();
  boolean isArchived();
  Long getSequence();
}
