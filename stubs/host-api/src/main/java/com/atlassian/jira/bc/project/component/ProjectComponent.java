/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent extends com.atlassian.jira.project.ProjectConstant {
  Long getId();
  String getName();

    default String getDescription() {
    return null;
    }

    default String getLead() {
    return null;
    }

    default Long getProjectId() {
    return null;
    }

    default boolean isArchived() {
    return false;
    }
}
