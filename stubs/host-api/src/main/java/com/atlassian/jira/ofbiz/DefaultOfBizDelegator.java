/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.ofbiz;

public class DefaultOfBizDelegator {
    /** Largest number of values the host puts into one IN clause. */
    public static int getQueryBatchSize() { return 1000; }
}
