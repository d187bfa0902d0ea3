/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

/** Warnings of a service call. */
public interface WarningCollection {
    boolean hasAnyWarnings();
    java.util.Collection<String> getWarnings();
    void addWarning(String warning);
}
