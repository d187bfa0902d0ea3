/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project;

public interface Project extends com.atlassian.jira.entity.WithKey {
    Long getId();

    default String getKey() {
        throw new UnsupportedOperationException("this project has no key");
    }

    default String getName() {
        throw new UnsupportedOperationException("this project has no name");
    }
}
