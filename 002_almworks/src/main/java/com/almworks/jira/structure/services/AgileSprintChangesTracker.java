/*
 * Relays sprint-field edits on an issue to that issue's sub-tasks. A listener registered on the
 * issue event bridge watches ISSUE_UPDATED events and checks the Jira change log for a field whose
 * name is in a configurable list. On a match it reports a GH_SPRINT_UPDATED event for each
 * sub-task of the edited issue. Spring's afterPropertiesSet and destroy callbacks add and remove
 * the listener, tying it to the bean lifecycle.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.user.util.UserManager;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AgileSprintChangesTracker implements DisposableBean, InitializingBean {
  private final IssueEventBridge myEventBridge;
  private final IssueManager myIssueManager;
  private final UserManager myUserManager;
  private final SubTaskManager mySubTaskManager;

  /**
   * Field names that count as sprint fields, fixed at construction; matching is exact and
   * case-sensitive.
   */
  private final List<String> mySprintFieldNames;

  public AgileSprintChangesTracker(IssueEventBridge eventBridge, IssueManager issueManager, UserManager userManager,
      SubTaskManager subTaskManager)
  {
    myEventBridge = eventBridge;
    myIssueManager = issueManager;
    myUserManager = userManager;
    mySubTaskManager = subTaskManager;
    // Read once, so a later change to the property has no effect. split does not trim, so "Sprint,
    // Other" yields the names "Sprint" and " Other" with a leading space.
    String names = System.getProperty("structure.sprint.field.names", "Sprint");
    mySprintFieldNames = Arrays.asList(names.split(","));
  }

  /**
   * Scans the change items and returns true on the first one whose field is in the list; a change
   * log with no items gives false.
   */
  private boolean isSprintFieldChanged(ChangeHistory history) {
    for (ChangeItemBean item : history.getChangeItemBeans()) {
      if (mySprintFieldNames.contains(item.getField())) {
        return true;
      }
    }
    return false;
  }

  private final IssueListener myListener = new IssueListener() {
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      // Only updates that carry the underlying Jira event are examined; each other event type is
      // ignored.
      if (event.getChangeType() == JiraChangeType.ISSUE_UPDATED && event instanceof IssueChangeEvent) {
        IssueEvent jiraEvent = ((IssueChangeEvent) event).getJiraEvent();
        if (jiraEvent == null)
          return;
        GenericValue changeHistory = jiraEvent.getChangeLog();
        if (changeHistory == null)
          return;
        if (!isSprintFieldChanged(new ChangeHistory(changeHistory, myIssueManager, myUserManager)))
          return;
        Issue issue = jiraEvent.getIssue();
        if (issue == null)
          return;

        // Each link's destination is the sub-task. Events carry only the sub-task id, and none is
        // reported for the parent itself.
        for (IssueLink subTaskLink : mySubTaskManager.getSubTaskIssueLinks(issue.getId())) {
          Long subTaskId = subTaskLink.getDestinationId();
          if (subTaskId != null) {
            myEventBridge.reportEvent(new IssueChangeEvent(JiraChangeType.GH_SPRINT_UPDATED, subTaskId));
          }
        }
      }
    }
  };

  public void afterPropertiesSet() throws Exception {
    myEventBridge.addListener(myListener);
  }

  /**
   * Removal relies on passing the same listener instance that was added.
   */
  public void destroy() throws Exception {
    myEventBridge.removeListener(myListener);
  }
}
