/*
 * Stages issue link additions and removals in memory so that reads see the pending state, then
 * writes them straight to the IssueLink table in one commit. Transaction reads merge the link
 * manager's stored links with two pending maps: removed ids are filtered out and added beans are
 * appended. commit deletes removed rows first, then inserts added rows. It then clears the link
 * manager's caches, optionally reindexes the touched issues and reports the recorded changes. A
 * transaction commits at most once.
 */
package com.almworks.jira.structure.services2g.links;

import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfBizBasedLinkProcessor implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(OfBizBasedLinkProcessor.class);
  /**
   * Read once when the class loads; reindexing happens only if the property is exactly "true".
   */
  private static final boolean REINDEX = "true".equals(System.getProperty("structure.sync.links.force.reindex"));

  private final IssueLinkManager myLinkManager;
  private final OfBizDelegator myDelegator;
  private final IssueIndexManager myIndexManager;
  private final IssueManager myIssueManager;
  private final IssueEventBridge myEventBridge;

  public OfBizBasedLinkProcessor(IssueLinkManager linkManager, OfBizDelegator delegator, IssueIndexManager indexManager, IssueManager issueManager, IssueEventBridge eventBridge) {
    myLinkManager = linkManager;
    myDelegator = delegator;
    myIndexManager = indexManager;
    myIssueManager = issueManager;
    myEventBridge = eventBridge;
  }

  @Override
  public BulkLinkTransaction begin(User user) {
    // The user is not used; each call returns a new, independent transaction.
    return new Transaction();
  }

  private class Transaction extends AbstractLinkTransaction {
    /**
     * Pending links get negative ids counting down from here, so the first is -10001; removeLink
     * relies on a negative id meaning "pending add".
     */
    private long mySequence = -10000;
    /**
     * Insertion order is kept so that commit inserts rows in the order the links were created.
     */
    private final Map<Long, LinkBean> myPendingAddedLinks = new LinkedHashMap<Long, LinkBean>();
    /**
     * Each pending bean is listed under both its source and its destination issue, so per-issue
     * lookups need no scan of all pending links.
     */
    private final Map<Long, List<LinkBean>> myAddedIssueMap = new HashMap<Long, List<LinkBean>>();
    private final Map<Long, LinkBean> myPendingRemovedLinks = new HashMap<Long, LinkBean>();
    private boolean myCommitted = false;
    private final Map<Long, GenericValue> myReindexMap = new HashMap<Long, GenericValue>();

    public List<LinkBean> getInwardLinks(long destination) {
      List<LinkBean> links = LinkBean.LINK_BEAN.arrayList(myLinkManager.getInwardLinks(destination), false);
      applyRemoval(links);
      List<LinkBean> added = myAddedIssueMap.get(destination);
      if (added != null) {
        for (LinkBean bean : added) {
          // The list for this issue also holds beans where it is the source, so only those
          // pointing at it are taken.
          if (bean.getDestination() == destination) {
            links.add(bean);
          }
        }
      }
      return links;
    }

    public List<LinkBean> getOutwardLinks(long source) {
      List<LinkBean> links = LinkBean.LINK_BEAN.arrayList(myLinkManager.getOutwardLinks(source), false);
      applyRemoval(links);
      List<LinkBean> added = myAddedIssueMap.get(source);
      if (added != null) {
        for (LinkBean bean : added) {
          // Same filtering as getInwardLinks, but only beans where this issue is the source are
          // kept.
          if (bean.getSource() == source) {
            links.add(bean);
          }
        }
      }
      return links;
    }

    private void applyRemoval(List<LinkBean> r) {
      for (Iterator<LinkBean> ii = r.iterator(); ii.hasNext(); ) {
        LinkBean bean = ii.next();
        if (myPendingRemovedLinks.containsKey(bean.getId())) {
          ii.remove();
        }
      }
    }

    public void removeLink(LinkBean link) {
      long id = link.getId();
      // Negative id: a link created in this transaction is simply dropped from the pending state,
      // so nothing reaches the database for it.
      if (id < 0) {
        LinkBean removed = myPendingAddedLinks.remove(id);
        if (removed == null) {
          // Unknown or already removed pending link; nothing to undo.
          return;
        }
        removeBeanMapEntry(removed.getSource(), removed);
        removeBeanMapEntry(removed.getDestination(), removed);
      }
      else {
        // Stored links are only marked here; the row is deleted in commit.
        myPendingRemovedLinks.put(link.getId(), link);
      }
    }

    public void removeLink(IssueLink link) {
      LinkBean linkBean = LinkBean.fromLink(link);
      if (linkBean != null) {
        removeLink(linkBean);
      }
    }

    private void removeBeanMapEntry(long issue, LinkBean bean) {
      List<LinkBean> list = myAddedIssueMap.get(issue);
      if (list == null) {
        return;
      }
      // For a self-link, source and destination share one list, so the second call finds the list
      // already removed and returns early.
      list.remove(bean);
      if (list.isEmpty()) {
        myAddedIssueMap.remove(issue);
      }
    }

    public LinkBean createLink(long type, long source, long destination) {
      // Returns an existing pending or stored link instead of creating a duplicate; a stored link
      // marked for removal is not found, so a new pending one is made.
      LinkBean bean = getLink(type, source, destination);
      if (bean != null) {
        return bean;
      }
      bean = new LinkBean(--mySequence, type, source, destination);
      myPendingAddedLinks.put(bean.getId(), bean);
      addBeanMapEntry(source, bean);
      addBeanMapEntry(destination, bean);
      return bean;
    }

    private void addBeanMapEntry(long issue, LinkBean bean) {
      List<LinkBean> list = myAddedIssueMap.get(issue);
      if (list == null) {
        list = new ArrayList<LinkBean>();
        myAddedIssueMap.put(issue, list);
      }
      // Guards against a self-link (source == destination) being listed twice in the same issue's
      // list.
      if (!list.contains(bean)) {
        list.add(bean);
      }
    }

    public LinkBean getLink(long type, long source, long destination) {
      // Pending adds are checked first, through the source issue's list, before asking the link
      // manager.
      List<LinkBean> list = myAddedIssueMap.get(source);
      if (list != null) {
        for (LinkBean bean : list) {
          if (bean.getSource() == source && bean.getDestination() == destination && bean.getType() == type) {
            return bean;
          }
        }
      }
      IssueLink issueLink = myLinkManager.getIssueLink(source, destination, type);
      if (issueLink == null) {
        return null;
      }
      // A stored link marked for removal counts as absent for callers of this transaction.
      if (myPendingRemovedLinks.containsKey(issueLink.getId())) {
        return null;
      }
      return LinkBean.fromLink(issueLink);
    }

    public List<LinkBean> getLinks(long type) {
      List<LinkBean> beans = LinkBean.LINK_BEAN.arrayList(myLinkManager.getIssueLinks(type), false);
      applyRemoval(beans);
      for (LinkBean bean : myPendingAddedLinks.values()) {
        if (bean.getType() == type) {
          beans.add(bean);
        }
      }
      return beans;
    }

    public void commit() {
      // The flag is set before any work, so even a commit that failed partway is not run again.
      if (myCommitted) {
        return;
      }
      myCommitted = true;
      // With nothing pending, no caches are cleared and no changes are reported.
      if (myPendingAddedLinks.isEmpty() && myPendingRemovedLinks.isEmpty()) {
        return;
      }
      try {
        // Removals run before additions, so a link removed and then re-created in the same
        // transaction ends up as a fresh row.
        for (LinkBean bean : myPendingRemovedLinks.values()) {
          IssueLink link = bean.getLink();
          if (link == null) {
            // link already removed
            continue;
          }
          // Scheduled before the delete so the event and the issues to reindex are captured even
          // if the delete then throws.
          scheduleReindexAndNotification(bean, false);
          // Deletes through the entity delegator, bypassing the link manager, which is why its
          // caches are cleared in the finally block.
          myDelegator.removeByAnd("IssueLink", ImmutableMap.of("id", link.getId()));
          recordRemoveLink(link);
        }

        for (LinkBean bean : myPendingAddedLinks.values()) {
          scheduleReindexAndNotification(bean, true);
          // The sequence column is written as null; the source, destination and type come from the
          // pending bean.
          myDelegator.createValue("IssueLink",
            EasyMap.build(SOURCE_ID_FIELD_NAME, bean.getSource(),
              DESTINATION_ID_LINK_NAME, bean.getDestination(),
              LINK_TYPE_ID_FIELD_NAME, bean.getType(),
              SEQUENCE_FIELD_NAME, null));
          recordCreateLink(bean);
        }
      } finally {
        // Each cleanup step has its own try so that one failure does not skip the rest; an
        // exception from the main body still propagates afterward.
        try {
          myLinkManager.clearCache();
        } catch (Exception e) {
          logger.error(this + " failed to clear cache", e);
        }
        try {
          myLinkManager.resetSequences(Collections.<Long>emptyList());
        } catch (Exception e) {
          logger.error(this + " failed to clear request caches", e);
        }
        try {
          reindex();
        } catch (Exception e) {
          logger.error(this + " failed to reindex", e);
        }
        try {
          reportChanges(myEventBridge);
        } catch (Exception e) {
          logger.error(this + " failed to send notification", e);
        }
      }
    }

    private void reindex() {
      if (!REINDEX) {
        return;
      }
      try {
        // Reindexes the issues collected by scheduleReindex. An IndexException is wrapped as
        // unchecked and then caught and logged by commit.
        myIndexManager.reIndexIssues(myReindexMap.values());
      } catch (IndexException e) {
        throw new NestableRuntimeException(e);
      }
    }

    private void scheduleReindexAndNotification(LinkBean bean, boolean added) {
      JiraChangeType type = added ? JiraChangeType.LINK_CREATED : JiraChangeType.LINK_DELETED;
      // The event is recorded on every change; only the reindex scheduling depends on the REINDEX
      // flag.
      recordEvent(type, bean.getType(), bean.getSource(), bean.getDestination());
      if (REINDEX) {
        scheduleReindex(bean.getSource());
        scheduleReindex(bean.getDestination());
      }
    }

    private void scheduleReindex(long issue) {
      // Each issue is fetched and reindexed once, however many links touch it.
      if (myReindexMap.containsKey(issue)) {
        return;
      }
      GenericValue gv = myIssueManager.getIssue(issue);
      myReindexMap.put(issue, gv);
    }
  }

  /**
   * Column names of the IssueLink entity used when commit creates rows.
   */
  static final String LINK_TYPE_ID_FIELD_NAME = "linktype";
  static final String SOURCE_ID_FIELD_NAME = "source";
  static final String DESTINATION_ID_LINK_NAME = "destination";
  static final String SEQUENCE_FIELD_NAME = "sequence";
}
