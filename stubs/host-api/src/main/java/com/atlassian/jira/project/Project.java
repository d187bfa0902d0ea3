/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project;

public interface Project extends com.atlassian.jira.entity.WithKey {
    Long getId();

    /**
     * Throws unless overridden; a project in the host always has a key and a name.
     */
    default String getKey() {
        throw new UnsupportedOperationException("this project has no key");
    }

    default String getName() {
        throw new UnsupportedOperationException("this project has no name");
    }

    default Long getAssigneeType() {
    return null;
    }

    default String getDescription() {
    return null;
    }

    default String getEmail() {
    return null;
    }

    default java.util.Collection<com.atlassian.jira.issue.issuetype.IssueType> getIssueTypes() {
    return java.util.Collections.emptyList();
    }

    default String getLeadUserName() {
    return null;
    }

    default java.util.Collection<com.atlassian.jira.bc.project.component.ProjectComponent> getProjectComponents() {
    return java.util.Collections.emptyList();
    }

    default com.atlassian.jira.user.ApplicationUser getProjectLead() {
    return null;
    }

    default String getUrl() {
    return null;
    }

    default java.util.Collection<com.atlassian.jira.project.version.Version> getVersions() {
    return java.util.Collections.emptyList();
    }

    default boolean isArchived() {
    return false;
    }

    /** The project's category; null for a project in none. */
    default ProjectCategory getProjectCategory() {
    return null;
    }
}
