/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.bean;

/** Time tracking figures as the issue page draws them. */
public interface TimeTrackingGraphBean {
    Long getOriginalEstimate();
    Long getRemainingEstimate();
    Long getTimeSpent();
}
