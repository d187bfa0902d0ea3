/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
    String getKey();

    default Long getId() {
    return null;
    }

    default Long getSequence() {
    return null;
    }

    default String getColorName() {
    return null;
    }
}
