/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public class SimpleWarningCollection implements WarningCollection {
    private final java.util.List<String> myWarnings = new java.util.ArrayList<>();
    public boolean hasAnyWarnings() { return !myWarnings.isEmpty(); }
    public java.util.Collection<String> getWarnings() { return myWarnings; }
    public void addWarning(String warning) { myWarnings.add(warning); }
}
