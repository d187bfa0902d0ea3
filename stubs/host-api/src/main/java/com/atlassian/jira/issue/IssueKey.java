/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

/** An issue key: project key, dash, number. */
public final class IssueKey {
    private final String myProjectKey;
    private final long myIssueNumber;

    public IssueKey(String projectKey, long issueNumber) {
        myProjectKey = projectKey;
        myIssueNumber = issueNumber;
    }

    /** Parses a key; IllegalArgumentException when it is not one. */
    public static IssueKey from(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        if (dash <= 0) throw new IllegalArgumentException("Invalid issue key: " + key);
        try {
            return new IssueKey(key.substring(0, dash), Long.parseLong(key.substring(dash + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid issue key: " + key, e);
        }
    }

    public String getProjectKey() { return myProjectKey; }
    public long getIssueNumber() { return myIssueNumber; }

    @Override
    public String toString() { return myProjectKey + "-" + myIssueNumber; }

    @Override
    public boolean equals(Object o) {
        return o instanceof IssueKey && ((IssueKey) o).myIssueNumber == myIssueNumber && ((IssueKey) o).myProjectKey.equals(myProjectKey);
    }

    @Override
    public int hashCode() { return myProjectKey.hashCode() * 31 + Long.hashCode(myIssueNumber); }
}
