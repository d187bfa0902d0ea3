/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project;

public interface ProjectConstant {
  Long getId();

  String getName();

    default Long getProjectId() {
    return null;
    }
}
