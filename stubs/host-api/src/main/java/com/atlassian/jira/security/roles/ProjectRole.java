/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.roles;

public interface ProjectRole {
  Long getId();

  String getName();

    /**
     * Always null here, unlike Jira.
     */
    default String getDescription() {
    return null;
    }
}
