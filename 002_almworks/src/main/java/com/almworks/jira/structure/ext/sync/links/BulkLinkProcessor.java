package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.link.IssueLink;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides an ability to do link manipulation operation as a group and collect undo data to reverse the operations at will.
 */
public interface BulkLinkProcessor {
  /**
   * Begins a new link manipulation transaction as specified user.
   *
   * @param user a user to perform all link operations as.
   * @return a BulkLinkTransaction that must be committed.
   */
  BulkLinkTransaction begin(User user);

  /**
   * Collects undo commands and link events for one transaction. It is not synchronized and has no
   * commit guard, so events are reported each time reportChanges is called.
   */
  static abstract class AbstractLinkTransaction implements BulkLinkTransaction {
    private final List<String> myUndo = new ArrayList<String>();
    private final List<LinkChangeEvent> myNotifications = new ArrayList<LinkChangeEvent>();

    @Override
    @NotNull
    public List<String> getUndo() {
      return myUndo;
    }

    /**
     * The undo of a removal recreates the link with the same type, source and destination. The
     * link's original id is not kept.
     */
    protected void recordUndoRemoveLink(IssueLink link) {
      myUndo.add("createLink " + link.getLinkTypeId() + " " + link.getSourceId() + " " + link.getDestinationId());
    }

    /**
     * Each undo entry is a text command of the form "verb type source destination", appended in
     * the order the operations happened.
     */
    protected void recordUndoCreateLink(LinkBean bean) {
      myUndo.add("deleteLink " + bean.getType() + " " + bean.getSource() + " " + bean.getDestination());
    }

    protected void recordEvent(JiraChangeType eventType, long linkType, long source, long destination) {
      myNotifications.add(new LinkChangeEvent(eventType, linkType, source, destination));
    }

    /**
     * Events are reported in the order they were recorded; an exception from the bridge stops the
     * rest.
     */
    protected void reportChanges(IssueEventBridge eventBridge) {
      for(LinkChangeEvent event : myNotifications)
        eventBridge.reportEvent(event);
    }
  }

  interface BulkLinkTransaction {
    List<LinkBean> getInwardLinks(long destination);

    List<LinkBean> getOutwardLinks(long source);

    LinkBean getLink(long type, long source, long destination);

    void removeLink(LinkBean link);

    LinkBean createLink(long type, long source, long destination);

    List<LinkBean> getLinks(long type);

    void commit();

    List<String> getUndo();
  }
}
