/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.config;

public interface FieldConfigScheme {

    default java.util.Collection<String> getAssociatedIssueTypeIds() {
    return java.util.Collections.emptyList();
    }

    default java.util.List<Long> getAssociatedProjectIds() {
    return java.util.Collections.emptyList();
    }

    default boolean isAllIssueTypes() {
    return false;
    }

    default boolean isAllProjects() {
    return false;
    }
}
