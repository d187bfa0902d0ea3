/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Collection;

public interface WarningCollection {
    void addWarning(String warning);
    void addWarnings(Collection<String> warnings);
    void addWarnings(WarningCollection warnings);
    Collection<String> getWarnings();
    boolean hasAnyWarnings();
}
