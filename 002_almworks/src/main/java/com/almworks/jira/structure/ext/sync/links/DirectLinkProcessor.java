/*
 * Holds link additions and removals for each transaction in memory and writes them to the
 * IssueLink table in a single commit. Each begin call returns a new Transaction. Its read methods
 * take links from the link manager, drop the ones pending removal and append pending additions, so
 * callers see links as if the changes were already made. New links get negative ids from a falling
 * counter, which is how they are told apart from stored links. commit writes removals, then
 * additions, recording an event and undo data for each, and then clears the link cache, optionally
 * reindexes and reports changes.
 */
package com.almworks.jira.structure.ext.sync.links;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectLinkProcessor implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(DirectLinkProcessor.class);
  /**
   * Read once when the class loads, and only the exact string "true" turns reindexing on; any
   * other value or a missing property leaves it off.
   */
  private static final boolean REINDEX = "true".equals(System.getProperty("structure.sync.links.force.reindex"));

  private final IssueLinkManager myLinkManager;
  private final OfBizDelegator myDelegator;
  private final IssueIndexManager myIndexManager;
  private final IssueManager myIssueManager;
  private final IssueEventBridge myEventBridge;

  public DirectLinkProcessor(IssueLinkManager linkManager, OfBizDelegator delegator, IssueIndexManager indexManager,
    IssueManager issueManager, IssueEventBridge eventBridge)
  {
    myLinkManager = linkManager;
    myDelegator = delegator;
    myIndexManager = indexManager;
    myIssueManager = issueManager;
    myEventBridge = eventBridge;
  }

  @Override
  public BulkLinkTransaction begin(User user) {
    // The user argument is not used here, and each call returns an independent Transaction with
    // empty pending state.
    return new Transaction();
  }



  private class Transaction extends AbstractLinkTransaction {
    /**
     * The counter is decremented before use, so the first new link gets id -10001, the next
     * -10002, and so on; removeLink treats any negative id as a not-yet-written link.
     */
    private long mySequence = -10000;
    /**
     * Keyed by temporary id; the LinkedHashMap keeps creation order, so commit inserts rows in the
     * order createLink was called.
     */
    private final Map<Long, LinkBean> myPendingAddedLinks = new LinkedHashMap<Long, LinkBean>();
    /**
     * Each pending link is listed under both its source and its destination issue, so one lookup
     * serves both inward and outward queries; empty lists are dropped.
     */
    private final Map<Long, List<LinkBean>> myAddedIssueMap = new HashMap<Long, List<LinkBean>>();
    /**
     * Keyed by stored link id; queuing the same link twice just overwrites the entry.
     */
    private final Map<Long, LinkBean> myPendingRemovedLinks = new HashMap<Long, LinkBean>();
    private boolean myCommitted;
    /**
     * Issue id to its issue record, filled only when REINDEX is on; each issue is looked up once
     * however many links touch it.
     */
    private final Map<Long, GenericValue> myReindexMap = new HashMap<Long, GenericValue>();

    public Transaction() {
    }



    @Override
    public List<LinkBean> getInwardLinks(long destination) {
      List<LinkBean> r = LinkBean.LINK_BEAN.arrayList(myLinkManager.getInwardLinks(destination), false);
      applyRemoval(r);
      List<LinkBean> added = myAddedIssueMap.get(destination);
      if (added != null) {
        for (LinkBean bean : added) {
          // The list under an issue also holds links where it is the source, so only those ending
          // at it are kept; a pending link 5->7 is skipped by getInwardLinks(5) but returned by
          // getInwardLinks(7).
          if (bean.getDestination() == destination)
            r.add(bean);
        }
      }
      return r;
    }



    @Override
    public List<LinkBean> getOutwardLinks(long source) {
      List<LinkBean> r = LinkBean.LINK_BEAN.arrayList(myLinkManager.getOutwardLinks(source), false);
      applyRemoval(r);
      List<LinkBean> added = myAddedIssueMap.get(source);
      if (added != null) {
        for (LinkBean bean : added) {
          if (bean.getSource() == source)
            r.add(bean);
        }
      }
      return r;
    }



    private void applyRemoval(List<LinkBean> r) {
      // Removes through the iterator so the list can be filtered in place while it is walked.
      for (Iterator<LinkBean> ii = r.iterator(); ii.hasNext();) {
        LinkBean bean = ii.next();
        if (myPendingRemovedLinks.containsKey(bean.getId())) {
          ii.remove();
        }
      }
    }



    @Override
    public void removeLink(LinkBean link) {
      long id = link.getId();
      // A negative id is a pending new link, so dropping it from the pending maps cancels it and
      // nothing is ever written; an unknown negative id is ignored. Other ids are queued for
      // deletion at commit.
      if (id < 0) {
        LinkBean removed = myPendingAddedLinks.remove(id);
        if (removed == null)
          return;
        removeBeanMapEntry(removed.getSource(), removed);
        removeBeanMapEntry(removed.getDestination(), removed);
      } else {
        myPendingRemovedLinks.put(link.getId(), link);
      }
    }



    private void removeBeanMapEntry(long issue, LinkBean bean) {
      List<LinkBean> list = myAddedIssueMap.get(issue);
      if (list == null)
        return;
      list.remove(bean);
      if (list.isEmpty())
        myAddedIssueMap.remove(issue);
    }



    @Override
    public LinkBean createLink(long type, long source, long destination) {
      // Pending links and stored links not queued for removal are reused, so asking for the same
      // type, source and destination twice yields one link. A stored link queued for removal is
      // not revived; a new pending link is created instead.
      LinkBean bean = getLink(type, source, destination);
      if (bean != null)
        return bean;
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
      // For a self-link the source and destination are the same issue, so this check stops the
      // bean from being listed twice in that issue's list.
      if (!list.contains(bean)) {
        list.add(bean);
      }
    }



    @Override
    public LinkBean getLink(long type, long source, long destination) {
      // Pending additions are checked first, so a link created in this transaction is found before
      // the link manager is asked.
      List<LinkBean> list = myAddedIssueMap.get(source);
      if (list != null) {
        for (LinkBean bean : list) {
          if (bean.getSource() == source && bean.getDestination() == destination && bean.getType() == type)
            return bean;
        }
      }
      IssueLink issueLink = myLinkManager.getIssueLink(source, destination, type);
      if (issueLink == null) {
        return null;
      }
      if (myPendingRemovedLinks.containsKey(issueLink.getId())) {
        return null;
      }
      return LinkBean.fromLink(issueLink);
    }



    @Override
    public List<LinkBean> getLinks(long type) {
      List<LinkBean> beans = LinkBean.LINK_BEAN.arrayList(myLinkManager.getIssueLinks(type), false);
      applyRemoval(beans);
      for (LinkBean bean : myPendingAddedLinks.values()) {
        if (bean.getType() == type)
          beans.add(bean);
      }
      return beans;
    }



    @Override
    public void commit() {
      if (myCommitted)
        return;
      myCommitted = true;
      // myCommitted is already set, so a commit with nothing to write still blocks later commits,
      // but it skips the cache clear and change report.
      if (myPendingAddedLinks.isEmpty() && myPendingRemovedLinks.isEmpty())
        return;
      try {
        for (LinkBean bean : myPendingRemovedLinks.values()) {
          IssueLink link = bean.getLink();
          if (link == null)
            continue;
          scheduleReindexAndNotification(bean, false);
          // The row is deleted through the delegator rather than the link manager, which is why
          // the manager's cache is cleared in the finally block.
          myDelegator.removeByAnd("IssueLink", ImmutableMap.of("id", link.getId()));
          recordUndoRemoveLink(link);
        }
        // Removals are written before additions.
        for (LinkBean bean : myPendingAddedLinks.values()) {
          scheduleReindexAndNotification(bean, true);
          myDelegator.createValue("IssueLink", EasyMap.build(
            SOURCE_ID_FIELD_NAME, bean.getSource(),
            DESTINATION_ID_LINK_NAME, bean.getDestination(),
            LINK_TYPE_ID_FIELD_NAME, bean.getType(),
            SEQUENCE_FIELD_NAME, null));
          recordUndoCreateLink(bean);
        }
      } finally {
        try {
          myLinkManager.clearCache();
        } catch (Exception e) {
          logger.error(this + " failed to clear cache", e);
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
      if (!REINDEX)
        return;
      try {
        // The checked IndexException is wrapped in a runtime exception, which commit catches and
        // logs.
        myIndexManager.reIndexIssues(myReindexMap.values());
      } catch (IndexException e) {
        throw new NestableRuntimeException(e);
      }
    }



    private void scheduleReindexAndNotification(LinkBean bean, boolean added) {
      // An event is recorded for every written change, while reindexing of both ends is scheduled
      // only when REINDEX is on.
      JiraChangeType type = added ? JiraChangeType.LINK_CREATED : JiraChangeType.LINK_DELETED;
      recordEvent(type, bean.getType(), bean.getSource(), bean.getDestination());
      if (REINDEX) {
        scheduleReindex(bean.getSource());
        scheduleReindex(bean.getDestination());
      }
    }



    private void scheduleReindex(long issue) {
      if (myReindexMap.containsKey(issue))
        return;
      GenericValue gv = myIssueManager.getIssue(issue);
      myReindexMap.put(issue, gv);
    }
  }



  /**
   * Column names of the IssueLink entity, used when commit inserts rows through the delegator.
   */
  static final String LINK_TYPE_ID_FIELD_NAME = "linktype";
  static final String SOURCE_ID_FIELD_NAME = "source";
  static final String DESTINATION_ID_LINK_NAME = "destination";
  static final String SEQUENCE_FIELD_NAME = "sequence";
}
