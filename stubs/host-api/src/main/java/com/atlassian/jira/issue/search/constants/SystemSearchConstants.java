/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.constants;

public final class SystemSearchConstants {
    private SystemSearchConstants() {}
    public static SimpleFieldSearchConstants forIssueType() { return new SimpleFieldSearchConstants("issuetype"); }
}
