/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.util;

/** Original, remaining and spent time of an issue and its sub-tasks. */
public class AggregateTimeTrackingBean {
    private final Long myOriginalEstimate;
    private final Long myRemainingEstimate;
    private final Long myTimeSpent;
    private final int mySubTaskCount;

    public AggregateTimeTrackingBean(Long originalEstimate, Long remainingEstimate, Long timeSpent, int subTaskCount) {
        myOriginalEstimate = originalEstimate;
        myRemainingEstimate = remainingEstimate;
        myTimeSpent = timeSpent;
        mySubTaskCount = subTaskCount;
    }

    public Long getOriginalEstimate() { return myOriginalEstimate; }
    public Long getRemainingEstimate() { return myRemainingEstimate; }
    public Long getTimeSpent() { return myTimeSpent; }
}
