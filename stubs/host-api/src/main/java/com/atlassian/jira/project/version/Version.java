/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project.version;

public interface Version extends com.atlassian.jira.project.ProjectConstant, com.atlassian.jira.entity.WithId {
  Long getId();
  String getName();
  boolean isArchived();
  Long getSequence();

    default com.atlassian.jira.project.Project getProject() {
    return getProjectObject();
    }

    /**
     * Null unless overridden, though every host version belongs to a project.
     */
    default com.atlassian.jira.project.Project getProjectObject() {
    return null;
    }

    default Long getProjectId() {
    com.atlassian.jira.project.Project p = getProjectObject();
    return p == null ? null : p.getId();
    }

    default boolean isReleased() {
    return false;
    }

    default String getDescription() {
    return null;
    }

    default java.util.Date getStartDate() {
    return null;
    }

    default java.util.Date getReleaseDate() {
    return null;
    }
}
