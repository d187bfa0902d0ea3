/*
 * Holds link creations and removals in memory for one transaction and writes them straight to the
 * IssueLink table through OfBizDelegator only on commit. Until then, each read merges the stored
 * links from IssueLinkManager with the pending changes, so callers see their own edits. Pending
 * new links get negative ids, which is how removeLink tells them apart from stored links. Commit
 * deletes first, then inserts, then clears the link manager caches, reindexes the touched issues
 * when the dark feature is on, and publishes the recorded changes. The user passed to begin is not
 * used.
 */
package com.almworks.structure.commons.issuelink;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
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
   * Read once when the class loads, so changing the feature flag later has no effect on this
   * class.
   */
  private static final boolean REINDEX = DarkFeatures.getBoolean("structure.sync.links.force.reindex");
  private final IssueLinkManager myLinkManager;
  private final OfBizDelegator myDelegator;
  private final IssueIndexManager myIndexManager;
  private final IssueManager myIssueManager;
  private final EventPublisher myEventPublisher;


  /**
   * Column names of the IssueLink entity, used when commit inserts rows directly.
   */
  static final String LINK_TYPE_ID_FIELD_NAME = "linktype";
  static final String SOURCE_ID_FIELD_NAME = "source";
  static final String DESTINATION_ID_LINK_NAME = "destination";
  static final String SEQUENCE_FIELD_NAME = "sequence";

  public OfBizBasedLinkProcessor(IssueLinkManager linkManager, OfBizDelegator delegator, IssueIndexManager indexManager,
    IssueManager issueManager, EventPublisher eventPublisher)
  {
    myLinkManager = linkManager;
    myDelegator = delegator;
    myIndexManager = indexManager;
    myIssueManager = issueManager;
    myEventPublisher = eventPublisher;
  }

  @Override
  public BulkLinkProcessor.BulkLinkTransaction begin(ApplicationUser user) {
    return new Transaction();
  }

  private class Transaction extends AbstractLinkTransaction {
    /**
     * Decremented before each use, so the first pending link gets id -10001 and the next -10002.
     */
    private long mySequence = -10000;
    /**
     * Insertion order is kept, so commit inserts rows in the order createLink was called.
     */
    private final Map<Long,LinkBean> myPendingAddedLinks = new LinkedHashMap<Long,LinkBean>();
    /**
     * Each pending link is listed under both its source and its destination issue. The contains
     * check in addBeanMapEntry keeps a self-link, where source equals destination, to one entry.
     */
    private final Map<Long,List<LinkBean>> myAddedIssueMap = new HashMap<Long,List<LinkBean>>();
    private final Map<Long,LinkBean> myPendingRemovedLinks = new HashMap<Long,LinkBean>();
    private boolean myCommitted;
    /**
     * Maps an issue id to the issue row to reindex. It is filled only when REINDEX is set.
     */
    private final Map<Long, GenericValue> myReindexMap = new HashMap<Long, GenericValue>();

    public Transaction() {
    }

    @Override
    public List<LinkBean> getInwardLinks(long destination) {
      List<LinkBean> r = LinkBean.LINK_BEAN.arrayList(myLinkManager.getInwardLinks(destination), false);
      applyRemoval(r);
      // The list for this issue also holds links where it is the source, so only the links that
      // point at it are kept.
      List<LinkBean> added = myAddedIssueMap.get(destination);
      if (added != null) {
        for (LinkBean bean : added) {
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
      Iterator<LinkBean> ii = r.iterator();
      while (ii.hasNext()) {
        LinkBean bean = ii.next();
        // This hides stored links that are marked for deletion. Pending added links never match
        // here, because their negative ids are not keys in this map.
        if (myPendingRemovedLinks.containsKey(bean.getId()))
          ii.remove();
      }
    }

    @Override
    public void removeLink(LinkBean link) {
      long id = link.getId();
      // A negative id is a pending link, so removing it just drops it and nothing is written at
      // commit. An unknown negative id is ignored.
      if (id < 0) {
        LinkBean removed = myPendingAddedLinks.remove(id);
        if (removed == null)
          return;
        removeBeanMapEntry(removed.getSource(), removed);
        removeBeanMapEntry(removed.getDestination(), removed);
      } else {
        // A stored link is only marked here; its row is deleted at commit.
        myPendingRemovedLinks.put(link.getId(), link);
      }
    }

    @Override
    public void removeLink(IssueLink link) {
      LinkBean linkBean = LinkBean.fromLink(link);
      if (linkBean == null)
        return;
      removeLink(linkBean);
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
      // An existing visible link is returned instead of a duplicate, so creating the same triple
      // twice returns the same bean, for example id -10001. A stored link that is marked for
      // removal is not visible, so a new pending link is made for it.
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
      if (!list.contains(bean))
        list.add(bean);
    }

    @Override
    public LinkBean getLink(long type, long source, long destination) {
      // Checking only the source's list is enough, because every pending link is also listed under
      // its source.
      List<LinkBean> list = myAddedIssueMap.get(source);
      if (list != null) {
        for (LinkBean bean : list) {
          if (bean.getSource() == source && bean.getDestination() == destination && bean.getType() == type)
            return bean;
        }
      }
      IssueLink issueLink = myLinkManager.getIssueLink(source, destination, type);
      if (issueLink == null)
        return null;
      // A stored link that is marked for deletion reads as absent, matching what applyRemoval does
      // in the list methods.
      if (myPendingRemovedLinks.containsKey(issueLink.getId()))
        return null;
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
      // Commit runs only once. A second call does nothing, even if the first one failed partway
      // through.
      if (myCommitted)
        return;
      myCommitted = true;
      // With nothing pending, the cache clearing, reindex and change report are skipped as well.
      if (myPendingAddedLinks.isEmpty() && myPendingRemovedLinks.isEmpty())
        return;
      try {
        // Deletes run before inserts. This lets a link that was removed and then re-created in the
        // same transaction end as a fresh row instead of clashing with the old one.
        for (LinkBean bean : myPendingRemovedLinks.values()) {
          IssueLink link = bean.getLink();
          // A bean without an IssueLink is skipped silently and is not recorded.
          if (link == null)
            continue;
          // The issues are collected before the row is deleted.
          scheduleReindex(bean);
          myDelegator.removeByAnd("IssueLink", ImmutableMap.of("id", link.getId()));
          recordDeleteEvent(bean.getLink());
          recordRemoveLink(link);
        }
        for (LinkBean bean : myPendingAddedLinks.values()) {
          scheduleReindex(bean);
          // The row is inserted directly, bypassing IssueLinkManager, with the sequence set to
          // null.
          myDelegator.createValue("IssueLink", EasyMap.build(
            SOURCE_ID_FIELD_NAME, bean.getSource(),
            DESTINATION_ID_LINK_NAME, bean.getDestination(),
            LINK_TYPE_ID_FIELD_NAME, bean.getType(),
            SEQUENCE_FIELD_NAME, null));
          // The link manager cache is cleared first, so the event is built from the stored row.
          myLinkManager.clearCache();
          recordCreateEvent(myLinkManager.getIssueLink(bean.getSource(), bean.getDestination(), bean.getType()));
          recordCreateLink(bean);
        }
      } finally {
        // Each cleanup step has its own try, so one failure does not skip the steps after it. The
        // steps run even if a write above threw, and that exception still propagates after them.
        try {
          myLinkManager.clearCache();
        } catch (Exception e) {
          logger.error(this + " failed to clear cache", e);
        }
        try {
          myLinkManager.resetSequences(Collections.<GenericValue>emptyList());
        } catch (Exception e) {
          logger.error(this + " failed to clear request caches", e);
        }
        try {
          reindex();
        } catch (Exception e) {
          logger.error(this + " failed to reindex", e);
        }
        try {
          reportChanges(myEventPublisher);
        } catch (Exception e) {
          logger.error(this + " failed to send notification", e);
        }
      }
    }

    private void reindex() {
      if (!REINDEX)
        return;
      try {
        // All issues gathered during commit are reindexed in one call. An IndexException is
        // wrapped as unchecked and is then logged by the finally block in commit.
        myIndexManager.reIndexIssues(myReindexMap.values());
      } catch (IndexException e) {
        throw new NestableRuntimeException(e);
      }
    }

    private void scheduleReindex(LinkBean bean) {
      if (REINDEX) {
        scheduleReindex(bean.getSource());
        scheduleReindex(bean.getDestination());
      }
    }

    private void scheduleReindex(long issue) {
      // Each issue is loaded only once, even when several changed links touch it.
      if (myReindexMap.containsKey(issue))
        return;
      GenericValue gv = myIssueManager.getIssue(issue);
      myReindexMap.put(issue, gv);
    }
  }
}
