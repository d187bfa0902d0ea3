/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public final class ClauseNames {
    private final String myPrimaryName;
    public ClauseNames(String primaryName) { myPrimaryName = primaryName; }
    public String getPrimaryName() { return myPrimaryName; }
}
