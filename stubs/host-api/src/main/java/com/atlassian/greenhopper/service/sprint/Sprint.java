/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.sprint;

public interface Sprint {
    Long getId();
    String getName();
    Long getRapidViewId();
    Long getSequence();
    String getGoal();
    org.joda.time.DateTime getStartDate();
    org.joda.time.DateTime getEndDate();
    org.joda.time.DateTime getCompleteDate();
    boolean isClosed();
    boolean isFuture();
    boolean isActive();
}
