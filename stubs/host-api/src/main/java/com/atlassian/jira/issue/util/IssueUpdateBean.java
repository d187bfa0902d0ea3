/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collection;

/** An issue change to be stored, with its change items and the event to send. */
public class IssueUpdateBean {
    private final Issue myChangedIssue;
    private final Issue myOriginalIssue;
    private final Long myEventTypeId;
    private final ApplicationUser myUser;
    private Collection<ChangeItemBean> myChangeItems = new ArrayList<>();
    private boolean myDispatchEvent = true;

    public IssueUpdateBean(Issue changedIssue, Issue originalIssue, Long eventTypeId, ApplicationUser user) {
        myChangedIssue = changedIssue;
        myOriginalIssue = originalIssue;
        myEventTypeId = eventTypeId;
        myUser = user;
    }

    public Issue getChangedIssue() { return myChangedIssue; }
    public Long getEventTypeId() { return myEventTypeId; }
    public ApplicationUser getApplicationUser() { return myUser; }
    public boolean isDispatchEvent() { return myDispatchEvent; }
    public void setDispatchEvent(boolean dispatchEvent) { myDispatchEvent = dispatchEvent; }
}
