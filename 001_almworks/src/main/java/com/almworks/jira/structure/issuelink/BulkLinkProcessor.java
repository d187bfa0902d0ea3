/*
 * Defines a bulk link API in which begin opens a transaction for a user, and callers then read,
 * create and remove issue links through it before calling commit. AbstractLinkTransaction is a
 * shared base that keeps two lists for the life of one transaction: audit descriptions, built as
 * immutable maps and exposed by describe, and link change events, which stay queued until a
 * subclass calls reportChanges. Subclasses call the record methods as they apply or stage changes,
 * so describe shows only what they chose to record.
 */
package com.almworks.jira.structure.issuelink;

import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.util.MapObject;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * BulkLinkProcessor provides single interface to update links.
 */
public interface BulkLinkProcessor {
  BulkLinkTransaction begin(ApplicationUser user);

  interface BulkLinkTransaction {
    List<LinkBean> getInwardLinks(long destination);
    List<LinkBean> getOutwardLinks(long source);
    LinkBean getLink(long id, long issue, long issue2);
    void removeLink(LinkBean link);
    void removeLink(IssueLink link);
    LinkBean createLink(long id, long issue, long issue2);
    List<LinkBean> getLinks(long id);
    void commit();


    /**
     * Descriptions of the changes recorded in this transaction.
     */
    List<MapObject> describe();
  }

  abstract class AbstractLinkTransaction implements BulkLinkTransaction {
    private final List<MapObject> myDescriptions = new ArrayList<MapObject>();
    private final List<LinkChangeEvent> myNotifications = new ArrayList<LinkChangeEvent>();

    @Override
    public List<MapObject> describe() {
      // Returns a read-only view, not a copy, so entries recorded later also appear in a list
      // obtained earlier.
      return Collections.unmodifiableList(myDescriptions);
    }

    @NotNull
    private ImmutableMap.Builder<String,Object> describeLink(long type, long issue1, long issue2, String mode) {
      ImmutableMap.Builder<String, Object> descr = ImmutableMap.builder();
      descr.put("type", mode);
      descr.put("source", SyncAuditLogHelper.issueInfo(issue1));
      descr.put("destination", SyncAuditLogHelper.issueInfo(issue2));
      descr.put("linkTypeId", type);
      return descr;
    }

    private ImmutableMap.Builder<String, Object> describeCreateLink(long type, long issue1, long issue2) {
      return describeLink(type, issue1, issue2, "createLink");
    }

    private ImmutableMap.Builder<String, Object> describeRemoveLink(IssueLink link) {
      long linkTypeId = link.getLinkTypeId();
      long sourceId = link.getSourceId();
      long dest = link.getDestinationId();
      return describeLink(linkTypeId, sourceId, dest, "removeLink");
    }

    protected void recordCreateLink(LinkBean bean) {
      long type = bean.getType();
      long source = bean.getSource();
      long destination = bean.getDestination();
      myDescriptions.add(new MapObject(describeCreateLink(type, source, destination).build()));
    }

    /**
     * The failure entry is the create entry plus whatever keys getFailureDescription returns for
     * the status "failed" and the optional exception.
     */
    protected void recordCreateLinkFailed(long type, long source, long destination, @Nullable Throwable ex) {
      myDescriptions.add(new MapObject(describeCreateLink(type, source, destination).putAll(
          SyncAuditLogHelper.getFailureDescription("failed", ex)).build()));
    }

    protected void recordRemoveLink(IssueLink link) {
      myDescriptions.add(new MapObject(describeRemoveLink(link).build()));
    }

    /**
     * Unlike recordCreateLinkFailed, the caller chooses the status string.
     */
    protected void recordRemoveLinkFailed(IssueLink link, String status, @Nullable Throwable ex) {
      myDescriptions.add(new MapObject(describeRemoveLink(link).putAll(
          SyncAuditLogHelper.getFailureDescription(status, ex)).build()));
    }

    /**
     * Events are only queued here; nothing reaches the bridge until reportChanges runs.
     */
    protected void recordEvent(JiraChangeType type, long linkTypeId, long source, long destination) {
      myNotifications.add(new LinkChangeEvent(type, linkTypeId, source, destination));
    }

    /**
     * Sends queued events in recording order; the list is not cleared, so a second call sends
     * every event again.
     */
    protected void reportChanges(IssueEventBridge eventBridge) {
      for (LinkChangeEvent notification : myNotifications) {
        eventBridge.reportEvent(notification);
      }
    }
  }
}
