/*
 * Defines bulk link editing as a transaction opened for a user. Through it, callers read, create
 * and remove links, commit, and then read an audit description. AbstractLinkTransaction gives
 * implementations shared bookkeeping: its record methods append one audit map per create or
 * remove, successful or failed, and queue creation or deletion events. reportChanges later
 * publishes those events to an EventPublisher. The description list and both event lists live as
 * long as the transaction and only grow.
 */
package com.almworks.structure.commons.issuelink;

import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.util.MapObject;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.link.IssueLinkCreatedEvent;
import com.atlassian.jira.event.issue.link.IssueLinkDeletedEvent;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to support bulk modification operations on issue links
 */
public interface BulkLinkProcessor {
  /**
   * Each call opens a new transaction that acts as the given user.
   */
  BulkLinkTransaction begin(ApplicationUser user);

  interface BulkLinkTransaction {

    List<LinkBean> getInwardLinks(long issueId);
    List<LinkBean> getOutwardLinks(long issueId);

    LinkBean getLink(long type, long source, long destination);

    void removeLink(LinkBean bean);

    void removeLink(IssueLink issueLink);

    LinkBean createLink(long linkTypeId, long source, long destination);

    List<LinkBean> getLinks(long issueId);

    /**
     * The default body does nothing, so implementations that do not override it have no commit
     * step.
     */
    default void commit() {}

    List<MapObject> describe();
  }

  abstract class AbstractLinkTransaction implements BulkLinkTransaction {
    private final List<MapObject> myDescriptions = new ArrayList<>();
    private final List<IssueLinkCreatedEvent> myIssueLinkCreationNotifications = new ArrayList<>();
    private final List<IssueLinkDeletedEvent> myIssueLinkDeletionNotifications = new ArrayList<>();

    @Override
    public List<MapObject> describe() {
      // Returns a read-only view backed by the live list, so entries recorded after this call also
      // appear in it.
      return Collections.unmodifiableList(myDescriptions);
    }

    /**
     * Returns an open builder so the failure variants can add failure details before build. The
     * "type" key carries the action name; the link type goes under "linkTypeId".
     */
    @NotNull
    private ImmutableMap.Builder<String, Object> describeLink(long type, long source, long destination, String action) {
      return ImmutableMap.<String, Object>builder()
              .put("type", action)
              .put("source", SyncAuditLogHelper.issueInfo(source, null))
              .put("destination", SyncAuditLogHelper.issueInfo(destination, null))
              .put("linkTypeId", type);
    }

    private ImmutableMap.Builder<String, Object> describeCreateLink(long type, long source, long destination) {
      return describeLink(type, source, destination, "createLink");
    }

    private ImmutableMap.Builder<String, Object> describeRemoveLink(IssueLink link) {
      return describeLink(link.getLinkTypeId(), link.getSourceId(), link.getDestinationId(), "removeLink");
    }

    protected void recordCreateLink(LinkBean bean) {
      final long type = bean.getType();
      final long source = bean.getSource();
      final long destination = bean.getDestination();

      myDescriptions.add(new MapObject(describeCreateLink(type, source, destination).build()));
    }

    /**
     * Takes raw ids because a failed creation has no bean; e may be null.
     */
    protected void recordCreateLinkFailed(long type, long source, long destination, @Nullable Throwable e) {
      myDescriptions.add(new MapObject(
              describeCreateLink(type, source, destination)
                      .putAll(SyncAuditLogHelper.getFailureDescription("failed", e))
                      .build()
      ));
    }

    protected void recordRemoveLink(IssueLink link) {
      myDescriptions.add(new MapObject(describeRemoveLink(link).build()));
    }

    protected void recordRemoveLinkFailed(IssueLink link, String reason, @Nullable Throwable throwable) {
      myDescriptions.add(new MapObject(
              describeRemoveLink(link)
                      .putAll(SyncAuditLogHelper.getFailureDescription(reason, throwable))
                      .build()
      ));
    }


    /**
     * A null link is ignored. The event is timestamped when it is recorded, not when it is
     * published.
     */
    protected void recordCreateEvent(IssueLink issueLink) {
      if (issueLink == null) {
        return;
      }
      Instant now = Instant.now();
      myIssueLinkCreationNotifications.add(new IssueLinkCreatedEvent(issueLink, now));
    }

    protected void recordDeleteEvent(IssueLink issueLink) {
      if (issueLink == null) {
        return;
      }
      Instant now = Instant.now();
      myIssueLinkDeletionNotifications.add(new IssueLinkDeletedEvent(issueLink, now));
    }

    // Publishes all recorded link creation and deletion events
    protected void reportChanges(EventPublisher eventPublisher) {
      // All creation events go out before any deletion event, whatever order the changes were
      // recorded in.
      for (IssueLinkCreatedEvent event : myIssueLinkCreationNotifications) {
        eventPublisher.publish(event);
      }
      for (IssueLinkDeletedEvent event : myIssueLinkDeletionNotifications) {
        eventPublisher.publish(event);
      }
    }
 }
}
