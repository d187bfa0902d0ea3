/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> extends com.atlassian.jira.bc.ServiceResult {
    T get();
}
