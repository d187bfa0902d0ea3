/*
 * Turns Jira issue updates that touch a sprint field into sprint-update events for the issue's
 * sub-tasks. The constructor reads which field names count as sprint fields, and the Spring
 * lifecycle callbacks attach and detach one listener on the shared event bridge. For each update
 * the listener rebuilds the change history, checks it against those names and, on a match, reports
 * one GH_SPRINT_UPDATED event per sub-task id, leaving the updated issue itself unreported here.
 */
package com.almworks.jira.structure.integration.agile;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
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
   * Field names compared exactly against each change item's field; split on commas without
   * trimming, so "Sprint,Iteration" yields two names.
   */
  private final List<String> mySprintFieldNames;

  public AgileSprintChangesTracker(IssueEventBridge eventBridge, IssueManager issueManager, UserManager userManager, SubTaskManager subTaskManager) {
    myEventBridge = eventBridge;
    myIssueManager = issueManager;
    myUserManager = userManager;
    mySubTaskManager = subTaskManager;

    // When the dark-feature property is not set, only a field named "Sprint" is treated as a
    // sprint field.
    String names = DarkFeatures.getProperty("structure.sprint.field.names", "Sprint");
    mySprintFieldNames = Arrays.asList(names.split(","));
  }

  /**
   * Returns true at the first change item whose field name is in the configured list, false if
   * none match or the history has no items.
   */
  private boolean isSprintFieldChanged(ChangeHistory history) {
    for (ChangeItemBean item : history.getChangeItemBeans()) {
      if (mySprintFieldNames.contains(item.getField())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Kept in a field so destroy removes the very instance that afterPropertiesSet added.
   */
  private final IssueListener myListener = new IssueListener() {
    @Override
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      // Only plain issue updates that carry the underlying Jira event are inspected; creations,
      // deletions and other change types are ignored.
      if (event.getChangeType() == JiraChangeType.ISSUE_UPDATED && event instanceof IssueChangeEvent) {
        IssueEvent jiraEvent = ((IssueChangeEvent) event).getJiraEvent();
        if (jiraEvent == null) {
          return;
        }
        // Without a change log there is nothing to compare, so the event is dropped.
        GenericValue changeHistory = jiraEvent.getChangeLog();
        if (changeHistory == null) {
          return;
        }
        // The change history wrapper needs the issue and user managers to resolve the raw change
        // log entries.
        if (!isSprintFieldChanged(new ChangeHistory(changeHistory, myIssueManager, myUserManager))) {
          return;
        }

        Issue issue = jiraEvent.getIssue();
        if (issue == null) {
          return;
        }

        // Each sub-task link of the changed issue points from parent to sub-task, so the
        // destination id is the sub-task; links without one are skipped.
        for (IssueLink subTaskLink : mySubTaskManager.getSubTaskIssueLinks(issue.getId())) {
          Long subTaskId = subTaskLink.getDestinationId();
          if (subTaskId != null) {
            myEventBridge.reportEvent(new IssueChangeEvent(JiraChangeType.GH_SPRINT_UPDATED, subTaskId));
          }
        }
      }
    }
  };

  /**
   * Registration happens after Spring has injected all dependencies, so the bridge is ready to
   * accept the listener.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    myEventBridge.addListener(myListener);
  }

  @Override
  public void destroy() throws Exception {
    myEventBridge.removeListener(myListener);
  }
}
