/*
 * Stages link changes in memory and at commit writes them straight to the IssueLink entity through
 * the OfBiz delegator, bypassing IssueLinkManager's create and remove calls. Reads inside a
 * transaction merge stored links from the link manager with the staged state: staged removals are
 * filtered out by id, and staged additions, which carry negative ids, are appended. commit runs
 * once; it deletes, then inserts, then clears the link manager's caches, resets sequences,
 * optionally reindexes the touched issues and sends the queued events. The user passed to begin is
 * not used.
 */
package com.almworks.jira.structure.issuelink;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.core.util.map.EasyMap;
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

import static com.almworks.jira.structure.issuelink.LinkBean.LINK_BEAN;

public class OfBizBasedLinkProcessor implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(OfBizBasedLinkProcessor.class);

  /**
   * Read once when the class loads, so a later change to the dark feature has no effect here; when
   * false, no issues are loaded or reindexed.
   */
  private static final boolean REINDEX = DarkFeatures.getBoolean("structure.sync.links.force.reindex");
  private final IssueLinkManager myLinkManager;
  private final OfBizDelegator myDelegator;
  private final IssueIndexManager myIndexManager;
  private final IssueManager myIssueManager;
  private final IssueEventBridge myEventBridge;

  /**
   * Column names of the IssueLink entity used when commit inserts rows.
   */
  static final String LINK_TYPE_ID_FIELD_NAME = "linktype";
  static final String SOURCE_ID_FIELD_NAME = "source";
  static final String DESTINATION_ID_LINK_NAME = "destination";
  static final String SEQUENCE_FIELD_NAME = "sequence";

  public OfBizBasedLinkProcessor(IssueLinkManager linkManager, OfBizDelegator delegator, IssueIndexManager indexManager,
      IssueManager issueManager, IssueEventBridge eventBridge) {
    myLinkManager = linkManager;
    myDelegator = delegator;
    myIndexManager = indexManager;
    myIssueManager = issueManager;
    myEventBridge = eventBridge;
  }

  public BulkLinkTransaction begin(ApplicationUser asUser) {
    return new Transaction();
  }

  private class Transaction extends AbstractLinkTransaction {
    // links created in this transaction get temporary negative ids
    private long mySequence = -10000;
    /**
     * Staged additions keyed by temporary id; insertion order is kept, so commit inserts them in
     * creation order.
     */
    private final Map<Long, LinkBean> myPendingAddedLinks = new LinkedHashMap<Long, LinkBean>();
    /**
     * The same staged beans indexed by issue id, each under both its source and its destination,
     * so per-issue reads need not scan every addition.
     */
    private final Map<Long, List<LinkBean>> myAddedIssueMap = new HashMap<Long, List<LinkBean>>();

    /**
     * Stored links to delete, keyed by id; marking the same link twice keeps one entry.
     */
    private final Map<Long, LinkBean> myPendingRemovedLinks = new HashMap<Long, LinkBean>();
    private boolean myCommitted;
    /**
     * Issues to reindex after commit, each loaded once; filled only when REINDEX is set.
     */
    private final Map<Long, GenericValue> myReindexMap = new HashMap<Long, GenericValue>();

    public Transaction() {
    }

    public List<LinkBean> getInwardLinks(long destination) {
      List<LinkBean> links = LINK_BEAN.arrayList(myLinkManager.getInwardLinks(destination), false);
      applyRemoval(links);
      // The per-issue list also holds links where this issue is the source, so the destination
      // check keeps only inward ones. Example: staged link 10->20 is listed under both 10 and 20,
      // and getInwardLinks(20) adds it while getInwardLinks(10) does not.
      List<LinkBean> beans = myAddedIssueMap.get(destination);
      if (beans != null) {
        for (LinkBean bean : beans) {
          if (bean.getDestination() == destination)
            links.add(bean);
        }
      }
      return links;
    }

    public List<LinkBean> getOutwardLinks(long source) {
      List<LinkBean> links = LINK_BEAN.arrayList(myLinkManager.getOutwardLinks(source), false);
      applyRemoval(links);
      List<LinkBean> beans = myAddedIssueMap.get(source);
      if (beans != null) {
        for (LinkBean bean : beans) {
          if (bean.getSource() == source)
            links.add(bean);
        }
      }
      return links;
    }

    private void applyRemoval(List<LinkBean> links) {
      Iterator<LinkBean> it = links.iterator();
      while (it.hasNext()) {
        LinkBean bean = it.next();
        if (myPendingRemovedLinks.containsKey(bean.getId()))
          it.remove();
      }
    }

    /**
     * A negative id cancels a staged addition by removing it from both maps, and an unknown
     * negative id is ignored. Any other id marks a stored link for deletion, which commit performs
     * only if the bean carries its IssueLink.
     */
    public void removeLink(LinkBean link) {
      long id = link.getId();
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

    public void removeLink(IssueLink link) {
      // Links that fromLink rejects, such as ones with a missing or non-positive value, are
      // skipped without any record.
      LinkBean linkBean = LinkBean.fromLink(link);
      if (linkBean != null)
        removeLink(linkBean);
    }

    private void removeBeanMapEntry(long id, LinkBean bean) {
      List<LinkBean> beans = myAddedIssueMap.get(id);
      if (beans == null)
        return;
      beans.remove(bean);
      if (beans.isEmpty()) {
        myAddedIssueMap.remove(id);
      }
    }

    /**
     * Looks through staged additions and stored links first, so repeating a create returns the
     * same bean instead of staging a duplicate. A stored link already marked for removal is not
     * found, so recreating it stages a new addition and commit both deletes and inserts it.
     */
    public LinkBean createLink(long typeId, long source, long destination) {
      LinkBean bean = getLink(typeId, source, destination);
      if (bean != null)
        return bean;
      bean = new LinkBean(--mySequence, typeId, source, destination);
      myPendingAddedLinks.put(bean.getId(), bean);
      addBeanMapEntry(source, bean);
      addBeanMapEntry(destination, bean);
      return bean;
    }

    private void addBeanMapEntry(long id, LinkBean bean) {
      List<LinkBean> beans = myAddedIssueMap.get(id);
      if (beans == null) {
        beans = new ArrayList<LinkBean>();
        myAddedIssueMap.put(id, beans);
      }
      // Covers the self-link case where source equals destination, which would otherwise list the
      // bean twice under one issue.
      if (!beans.contains(bean))
        beans.add(bean);
    }

    public LinkBean getLink(long typeId, long source, long destination) {
      // Staged additions are found through the source's list, since every staged bean is listed
      // under its source.
      List<LinkBean> beans = myAddedIssueMap.get(source);
      if (beans != null) {
        for (LinkBean bean : beans) {
          if (bean.getSource() == source && bean.getDestination() == destination && bean.getType() == typeId)
            return bean;
        }
      }
      IssueLink issueLink = myLinkManager.getIssueLink(source, destination, typeId);
      if (issueLink == null)
        return null;

      // check if this link was removed
      if (myPendingRemovedLinks.containsKey(issueLink.getId()))
        return null;
      return LinkBean.fromLink(issueLink);
    }

    public List<LinkBean> getLinks(long typeId) {
      // Same merge as the per-issue reads, except that additions come from the full pending map
      // filtered by type.
      List<LinkBean> links = LINK_BEAN.arrayList(myLinkManager.getIssueLinks(typeId), false);
      applyRemoval(links);
      for (LinkBean bean : myPendingAddedLinks.values()) {
        if (bean.getType() == typeId)
          links.add(bean);
      }
      return links;
    }

    /**
     * The flag is set before any work, so a second call does nothing even if the first one threw
     * partway through.
     */
    public void commit() {
      if (myCommitted)
        return;
      myCommitted = true;

      if (myPendingAddedLinks.isEmpty() && myPendingRemovedLinks.isEmpty())
        return;

      try {
        // Deletions run before insertions. Beans without an IssueLink are skipped, so they are
        // neither deleted nor recorded.
        for (LinkBean bean : myPendingRemovedLinks.values()) {
          IssueLink link = bean.getLink();
          if (link == null)
            continue;
          scheduleReindexAndNotification(bean, false);
          myDelegator.removeByAnd("IssueLink", ImmutableMap.of("id", link.getId()));
          recordRemoveLink(link);
        }

        for (LinkBean bean : myPendingAddedLinks.values()) {
          scheduleReindexAndNotification(bean, true);
          // The temporary negative id is not written; the row is built from source, destination
          // and type, with sequence set to null.
          myDelegator.createValue("IssueLink", EasyMap.build(
              SOURCE_ID_FIELD_NAME, bean.getSource(),
              DESTINATION_ID_LINK_NAME, bean.getDestination(),
              LINK_TYPE_ID_FIELD_NAME, bean.getType(),
              SEQUENCE_FIELD_NAME, null
          ));
          recordCreateLink(bean);
        }
      } finally {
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

    /**
     * The checked IndexException is wrapped so it reaches commit's catch and is logged there.
     */
    private void reindex() {
      if (!REINDEX)
        return;
      try {
        myIndexManager.reIndexIssues(myReindexMap.values());
      } catch (IndexException e) {
        throw new NestableRuntimeException(e);
      }
    }

    /**
     * The event is queued here, before the row is written; the bridge sees it only in commit's
     * final step.
     */
    private void scheduleReindexAndNotification(LinkBean bean, boolean add) {
      JiraChangeType type = add ? JiraChangeType.LINK_CREATED : JiraChangeType.LINK_DELETED;
      recordEvent(type, bean.getType(), bean.getSource(), bean.getDestination());
      if (REINDEX) {
        scheduleReindex(bean.getSource());
        scheduleReindex(bean.getDestination());
      }
    }

    /**
     * Each issue is loaded and reindexed once, even when several changed links touch it.
     */
    private void scheduleReindex(long issue) {
      if (myReindexMap.containsKey(issue))
        return;
      GenericValue gv = myIssueManager.getIssue(issue);
      myReindexMap.put(issue, gv);
    }
  }
}
