/*
 * Receives JIRA issue events and passes them on as IssueChangeEvent objects to the registered
 * IssueListener sublisteners. Each event callback hands dispatch a fallback change type. dispatch
 * drops events that lack an issue or an issue id, then looks up the change type by the event's
 * type id in a fixed table. The fallback is used only when that id is not in the table.
 * notifyIssueChanged can also be called directly. It delivers only while notifications are
 * enabled, and one failing sublistener does not stop the others.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ImportUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureIssueListener extends AbstractIssueEventListener {
  protected static final Logger logger = LoggerFactory.getLogger(StructureIssueListener.class);

  /**
   * This table wins over the callback JIRA chose: an event carrying ISSUE_WORKLOGGED_ID that
   * arrives through issueGenericEvent is still reported as WORKLOG_CREATED. Comment deletion maps
   * to COMMENT_UPDATED.
   */
  private static final Map<Long, JiraChangeType> EVENT_TYPE_TO_CHANGE_TYPE =
    ImmutableMap.<Long, JiraChangeType>builder()
      .put(EventType.ISSUE_CREATED_ID, JiraChangeType.ISSUE_CREATED)
      .put(EventType.ISSUE_UPDATED_ID, JiraChangeType.ISSUE_UPDATED)
      .put(EventType.ISSUE_ASSIGNED_ID, JiraChangeType.ISSUE_ASSIGNED)
      .put(EventType.ISSUE_RESOLVED_ID, JiraChangeType.ISSUE_RESOLVED)
      .put(EventType.ISSUE_CLOSED_ID, JiraChangeType.ISSUE_CLOSED)
      .put(EventType.ISSUE_REOPENED_ID, JiraChangeType.ISSUE_REOPENED)
      .put(EventType.ISSUE_DELETED_ID, JiraChangeType.ISSUE_DELETED)
      .put(EventType.ISSUE_MOVED_ID, JiraChangeType.ISSUE_MOVED)
      .put(EventType.ISSUE_WORKSTARTED_ID, JiraChangeType.ISSUE_STARTED)
      .put(EventType.ISSUE_WORKSTOPPED_ID, JiraChangeType.ISSUE_STOPPED)
      .put(EventType.ISSUE_COMMENTED_ID, JiraChangeType.COMMENT_CREATED)
      .put(EventType.ISSUE_COMMENT_EDITED_ID, JiraChangeType.COMMENT_UPDATED)
      .put(EventType.ISSUE_COMMENT_DELETED_ID, JiraChangeType.COMMENT_UPDATED)
      .put(EventType.ISSUE_WORKLOGGED_ID, JiraChangeType.WORKLOG_CREATED)
      .put(EventType.ISSUE_WORKLOG_UPDATED_ID, JiraChangeType.WORKLOG_UPDATED)
      .put(EventType.ISSUE_WORKLOG_DELETED_ID, JiraChangeType.WORKLOG_DELETED)
      .put(EventType.ISSUE_GENERICEVENT_ID, JiraChangeType.GENERIC_EVENT)
      .build();

  /**
   * The copy-on-write list lets add and remove run alongside notification loops. Each loop walks a
   * snapshot, so a listener added during delivery misses that event.
   */
  private final CopyOnWriteArrayList<IssueListener> myListeners = new CopyOnWriteArrayList<IssueListener>();

  public StructureIssueListener() {
    logger.debug(this + " created");
  }

  public boolean isUnique() {
    return true;
  }

  public String getDescription() {
    return "Notifies Structure plugin about issue changes. Required for correct functioning of structures.";
  }

  public void addSublistener(IssueListener listener) {
    myListeners.add(listener);
  }

  public void removeSublistener(IssueListener listener) {
    myListeners.remove(listener);
  }

  private void dispatch(IssueEvent event, JiraChangeType defaultEventType) {
    Issue issue = event.getIssue();
    // Without an issue or an issue id there is nothing to key the change on, so these events are
    // logged and dropped, never delivered.
    if (issue == null) {
      logger.warn(this + " got event without issue [" + event + "]");
      return;
    }

    Long id = issue.getId();
    if (id == null) {
      logger.warn(this + " got event with issue without id [" + issue + "]");
      return;
    }

    // Example: an event with ISSUE_RESOLVED_ID that comes in through workflowEvent becomes
    // ISSUE_RESOLVED, while an id missing from the table keeps the caller's default, here
    // ISSUE_WORKFLOW.
    JiraChangeType eventType = EVENT_TYPE_TO_CHANGE_TYPE.get(event.getEventTypeId());
    if (eventType == null) eventType = defaultEventType;

    notifyIssueChanged(new IssueChangeEvent(eventType, id, event));
  }

  /**
   * Reports a change by issue id alone, from outside event handling. The IssueEvent passed on to
   * listeners is null.
   */
  public void notifyIssueChanged(long id, JiraChangeType eventType) {
    notifyIssueChanged(new IssueChangeEvent(eventType, id, null));
  }

  public void notifyIssueChanged(@NotNull JiraChangeEvent event) {
    // While ImportUtils reports notifications disabled, events are dropped rather than queued, so
    // listeners never see them later.
    if (ImportUtils.isEnableNotifications()) {
      for (IssueListener listener : myListeners) {
        try {
          listener.onIssueChanged(event);
        } catch (Exception e) {
          logger.error(this + " got error calling " + listener, e);
        }
      }
    }
  }

  /**
   * Each callback's type applies only when the event's type id is missing from the table.
   */
  public void issueCreated(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_CREATED);
  }

  public void issueUpdated(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_UPDATED);
  }

  public void issueAssigned(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_ASSIGNED);
  }

  public void issueResolved(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_RESOLVED);
  }

  public void issueClosed(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_CLOSED);
  }

  public void issueCommented(IssueEvent event) {
    dispatch(event, JiraChangeType.COMMENT_CREATED);
  }

  public void issueCommentEdited(IssueEvent event) {
    dispatch(event, JiraChangeType.COMMENT_UPDATED);
  }

  public void issueWorklogUpdated(IssueEvent event) {
    dispatch(event, JiraChangeType.WORKLOG_UPDATED);
  }

  public void issueWorklogDeleted(IssueEvent event) {
    dispatch(event, JiraChangeType.WORKLOG_DELETED);
  }

  public void issueReopened(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_REOPENED);
  }

  public void issueDeleted(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_DELETED);
  }

  public void issueWorkLogged(IssueEvent event) {
    dispatch(event, JiraChangeType.WORKLOG_CREATED);
  }

  public void issueStarted(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_STARTED);
  }

  public void issueStopped(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_STOPPED);
  }

  public void issueMoved(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_MOVED);
  }

  public void issueGenericEvent(IssueEvent event) {
    dispatch(event, JiraChangeType.GENERIC_EVENT);
  }

  /**
   * Workflow and custom events have no table entry, so ISSUE_WORKFLOW and CUSTOM_EVENT appear only
   * for unmapped type ids.
   */
  public void workflowEvent(IssueEvent event) {
    dispatch(event, JiraChangeType.ISSUE_WORKFLOW);
  }

  public void customEvent(IssueEvent event) {
    dispatch(event, JiraChangeType.CUSTOM_EVENT);
  }
}
