/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public enum Direction {
    IN, OUT;

    /** Whether the direction goes from the destination back to the source. */
    public boolean isBack() {
        return this == IN;
    }
}
