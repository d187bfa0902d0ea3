/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc;

public interface ServiceResult {
    boolean isValid();
    com.atlassian.jira.util.ErrorCollection getErrorCollection();
    /**
     * Always a new empty collection in this stub; the host's results carry their own warnings.
     */
    default com.atlassian.jira.util.WarningCollection getWarningCollection() { return new com.atlassian.jira.util.SimpleWarningCollection(); }
}
