/*
 * Turns Jira platform events into JiraChangeEvent objects and passes them to registered
 * IssueListener sublisteners. The events covered are issue events and bundles of them, field value
 * changes, local and remote link events, and issue property changes. Each @EventListener handler
 * works out an issue id and a change type, then goes through notifyIssueChanged, which delivers
 * nothing while ImportUtils reports notifications disabled. The sublistener list is shared between
 * registration and delivery. Remote links are resolved through the RemoteIssueLinkManager, and a
 * delayed repeat notification for new issues is scheduled through the Pinger.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.pinger.OneTimePingable;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.event.FieldValuesChangedEvent;
import com.atlassian.jira.event.entity.AbstractPropertyEvent;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.commit.OnCommitIssueEvent;
import com.atlassian.jira.event.issue.link.AbstractRemoteIssueLinkEvent;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkCreateEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkDeleteEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUICreateEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUIDeleteEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUpdateEvent;
import com.atlassian.jira.event.issue.property.IssuePropertyDeletedEvent;
import com.atlassian.jira.event.issue.property.IssuePropertySetEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.util.ImportUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureIssueListener {
  protected static final Logger logger = LoggerFactory.getLogger(StructureIssueListener.class);

  /**
   * Ids missing from this map fall back to the default type passed to dispatch. For example,
   * ISSUE_ASSIGNED_ID becomes ISSUE_ASSIGNED, while an unlisted event type id becomes
   * GENERIC_EVENT. Both the comment-edited and comment-deleted ids map to COMMENT_UPDATED.
   */
  private static final Map<Long, JiraChangeType> EVENT_TYPE_TO_CHANGE_TYPE = ImmutableMap.<Long, JiraChangeType>builder()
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
   * Copy-on-write, so the loop in notifyIssueChanged walks a snapshot and sublisteners can be
   * added or removed during delivery without a ConcurrentModificationException. Adding the same
   * listener twice makes it be called twice, and one remove drops only one occurrence.
   */
  private final CopyOnWriteArrayList<IssueListener> myListeners = new CopyOnWriteArrayList<>();
  private final RemoteIssueLinkManager myRemoteIssueLinkManager;
  private final Pinger myPinger;

  public StructureIssueListener(RemoteIssueLinkManager remoteIssueLinkManager, Pinger pinger) {
    myRemoteIssueLinkManager = remoteIssueLinkManager;
    myPinger = pinger;
    logger.debug(this + " created");
  }

  public void addSublistener(IssueListener listener) {
    myListeners.add(listener);
  }

  public void removeSublistener(IssueListener listener) {
    myListeners.remove(listener);
  }

  /**
   * Drops the event with a warning when it has no issue or the issue has no id, so no listener
   * ever sees a null issue id from this path.
   */
  private void dispatch(IssueEvent event, JiraChangeType defaultEventType) {
    Issue issue = event.getIssue();
    if (issue == null) {
      logger.warn(this + " got event without issue [" + event + "]");
      return;
    }
    Long id = issue.getId();
    if (id == null) {
      logger.warn(this + " got event with issue without id [" + issue + "]");
      return;
    }
    JiraChangeType eventType = EVENT_TYPE_TO_CHANGE_TYPE.get(event.getEventTypeId());
    if (eventType == null)
      eventType = defaultEventType;
    notifyIssueChanged(new IssueChangeEvent(eventType, id, event));
  }

  /**
   * Wraps a bare issue id with no source Jira event attached, for callers that only know which
   * issue changed.
   */
  public void notifyIssueChanged(long id, JiraChangeType eventType) {
    notifyIssueChanged(new IssueChangeEvent(eventType, id, null));
  }

  /**
   * While notifications are disabled the event is dropped, not queued for later.
   */
  public void notifyIssueChanged(@NotNull JiraChangeEvent event) {
    if (ImportUtils.isEnableNotifications()) {
      for (IssueListener listener : myListeners) {
        // Each sublistener is isolated, so an exception from one is logged and the remaining
        // listeners still receive the event.
        try {
          listener.onIssueChanged(event);
        } catch (Exception e) {
          logger.error(this + " got error calling " + listener, e);
        }
      }
    }
  }

  /**
   * Takes Object so one handler can test several unrelated event classes in a fixed order. Objects
   * matching none of the branches are ignored without logging.
   */
  @EventListener
  public void onIssueChange(Object event) {
    // IssueEvent is checked first, so an object that is also one of the later types is dispatched
    // as a plain issue event.
    if (event instanceof IssueEvent)
      dispatch((IssueEvent) event, JiraChangeType.GENERIC_EVENT);
    else if (event instanceof IssueChangedEvent)
      notifyIssueChanged(((IssueChangedEvent) event).getIssue().getId(), JiraChangeType.ISSUE_UPDATED);
    else if (event instanceof IssueEventBundle)
      ((IssueEventBundle) event).getEvents().forEach(this::onIssueChange);
    else if (event instanceof DelegatingJiraIssueEvent)
      dispatch(((DelegatingJiraIssueEvent) event).asIssueEvent(), JiraChangeType.GENERIC_EVENT);
    else if (event instanceof OnCommitIssueEvent)
      dispatch((IssueEvent) ((OnCommitIssueEvent) event).getWrappedEvent(), JiraChangeType.GENERIC_EVENT);
    else if (event instanceof FieldValuesChangedEvent) {
      FieldValuesChangedEvent valuesChangedEvent = (FieldValuesChangedEvent)event;
      final long issueId = valuesChangedEvent.getIssue().getId();
      // Every field value change notifies immediately, whether or not the issue is new.
      notifyIssueChanged(issueId, JiraChangeType.GENERIC_EVENT);
      // The repeat is scheduled only when both conditions hold: the issue is new and its modified
      // fields include the "issuelinks" key.
      if(valuesChangedEvent.isNewIssue() && valuesChangedEvent.getModifiedFields().containsKey("issuelinks")) {
        // notify once more after a delay so that links added to a new issue are picked up
        long delay = DarkFeatures.getLong("structure.issueListener.linkDiscoveryTimeout", 1000);
        // A delay of zero or less from the dark feature turns the repeat off; the immediate
        // notification above is still sent.
        if(delay > 0) {
          // The lambda captures the primitive issueId, not the event, so the delayed call needs
          // nothing from the event object.
          myPinger.ping(new OneTimePingable(() -> notifyIssueChanged(issueId, JiraChangeType.GENERIC_EVENT)), delay);
        }
      }
    }
  }

  @EventListener
  public void onIssueLinkCreated(IssueLinkCreatedEvent event) {
    IssueLink link = event.getIssueLink();
    // Link events carry the link type and both endpoint issue ids rather than a single issue, so
    // listeners can react for the source and the destination.
    notifyIssueChanged(new LinkChangeEvent(JiraChangeType.LINK_CREATED, link.getLinkTypeId(), link.getSourceId(), link.getDestinationId()));
  }

  @EventListener
  public void onIssueLinkDeleted(IssueLinkDeletedEvent event) {
    IssueLink link = event.getIssueLink();
    notifyIssueChanged(new LinkChangeEvent(JiraChangeType.LINK_DELETED, link.getLinkTypeId(), link.getSourceId(), link.getDestinationId()));
  }

  /**
   * A link found by id with a non-null issue id is classified by the event's concrete class. Event
   * subclasses not listed leave type null and notify nothing.
   */
  @EventListener
  public void onRemoteLinkEvent(AbstractRemoteIssueLinkEvent event) {
    Long remoteIssueLinkId = event.getRemoteIssueLinkId();
    RemoteIssueLink link = myRemoteIssueLinkManager.getRemoteIssueLink(remoteIssueLinkId);
    if(link != null && link.getIssueId() != null) {
      JiraChangeType type = null;
      if(event instanceof RemoteIssueLinkCreateEvent || event instanceof RemoteIssueLinkUICreateEvent) {
        type = JiraChangeType.REMOTE_LINK_CREATED;
      } else if(event instanceof RemoteIssueLinkDeleteEvent || event instanceof RemoteIssueLinkUIDeleteEvent) {
        type = JiraChangeType.REMOTE_LINK_REMOVED;
      } else if(event instanceof RemoteIssueLinkUpdateEvent) {
        type = JiraChangeType.REMOTE_LINK_UPDATED;
      }
      if(type != null) {
        notifyIssueChanged(link.getIssueId(), type);
      }
    } else if(event instanceof RemoteIssueLinkCreateEvent) {
      try {
        Set<String> ids = Collections.singleton(event.getGlobalId());
        // Every link sharing the event's global id notifies its own issue, so one event can reach
        // several issues.
        for(RemoteIssueLink addedLink : myRemoteIssueLinkManager.findRemoteIssueLinksByGlobalIds(ids)) {
          notifyIssueChanged(addedLink.getIssueId(), JiraChangeType.REMOTE_LINK_CREATED);
        }
      } catch(GetException e) {
        // A failed lookup is logged and no notification is sent for this event.
        logger.warn("Failed to get remote issue links for global ID {}", event.getGlobalId());
      }
    }
  }

  @EventListener
  public void onIssuePropertySet(IssuePropertySetEvent event) {
    onIssuePropertyEvent(event);
  }

  @EventListener
  public void onIssuePropertyDeleted(IssuePropertyDeletedEvent event) {
    onIssuePropertyEvent(event);
  }

  /**
   * Set and delete both arrive here and are reported as ISSUE_UPDATED, so listeners cannot tell
   * them apart. A missing property or an entity id that is null or not positive is ignored.
   */
  private void onIssuePropertyEvent(AbstractPropertyEvent event) {
    EntityProperty property = event.getEntityProperty();
    if(property != null) {
      Long issueId = property.getEntityId();
      if(issueId != null && issueId > 0) {
        notifyIssueChanged(issueId, JiraChangeType.ISSUE_UPDATED);
      }
    }
  }
}
