/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public class IssueEvent {
  private final Issue myIssue;
  private final ApplicationUser myUser;
  private final Long myEventTypeId;
  private final Map<String, Object> myParams;

  public IssueEvent(Issue issue, ApplicationUser user, Long eventTypeId, Map<String, Object> params) {
    myIssue = issue;
    myUser = user;
    myEventTypeId = eventTypeId;
    myParams = params;
  }

  public Issue getIssue() {
    return myIssue;
  }

  public ApplicationUser getUser() {
    return myUser;
  }

  public Long getEventTypeId() {
    return myEventTypeId;
  }

  public Map<String, Object> getParams() {
    return myParams;
  }

    /**
     * Never set in this stub, so always null, unlike in Jira.
     */
    private org.ofbiz.core.entity.GenericValue myChangeLog;

    /** The change group of the issue's history that this event records, if any. */
    public org.ofbiz.core.entity.GenericValue getChangeLog() {
    return myChangeLog;
    }

}
