/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project;

/** A category that groups projects. */
public interface ProjectCategory {
    Long getId();
    String getName();
    String getDescription();
}
