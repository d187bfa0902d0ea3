package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.LongList;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.util.collect.MultiMaps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class LinkCollector {
  protected final IssueLinkManager myLinkManager;

  protected final long myLinkTypeId;

  /**
   * Guards against duplicates: a link already in this set is never added to the source or target
   * map a second time.
   */
  protected final Set<LinkBean> myValidLinks = new HashSet<>();

  protected final MultiMap<Long, LinkBean, List<LinkBean>> mySourceMap = MultiMaps.createListMultiMap();

  protected final MultiMap<Long, LinkBean, List<LinkBean>> myTargetMap = MultiMaps.createListMultiMap();


  LinkCollector(IssueLinkManager linkManager, long linkTypeId) {
    myLinkManager = linkManager;
    myLinkTypeId = linkTypeId;
  }

  public abstract void collect();

  public abstract void recollect();

  /**
   * Returns true only when the link is new; only then is it appended under its source issue and
   * under its destination issue.
   */
  protected boolean addValidLink(LinkBean link) {
    boolean r = myValidLinks.add(link);
    if (r) {
      mySourceMap.putSingle(link.getSource(), link);
      myTargetMap.putSingle(link.getDestination(), link);
    }
    return r;
  }

  public MultiMap<Long, LinkBean, List<LinkBean>> getSourceMap() {
    return mySourceMap;
  }

  public MultiMap<Long, LinkBean, List<LinkBean>> getTargetMap() {
    return myTargetMap;
  }


  /**
   * Breadth-style walk from the kernel: myTodo holds issues still to visit and myIssues holds
   * issues already reached, so no issue is queued twice for being reached.
   */
  private static abstract class BaseExpanding extends LinkCollector {
    private final LongList myKernel;
    protected final Set<Long> myTodo;
    protected final Set<Long> myIssues = new HashSet<>();

    public BaseExpanding(IssueLinkManager linkManager, long linkTypeId, LongList kernel) {
      super(linkManager, linkTypeId);
      myKernel = kernel;
      myTodo = new HashSet<>();
    }

    @Override
    public void collect() {
      doCollect(new LinkSource.ManagerBased(myLinkManager, myLinkTypeId));
    }

    @Override
    public void recollect() {
      // The CollectorBased source is built here, before doCollect calls preCollect and clears the
      // maps, so it still sees the previous result.
      doCollect(new LinkSource.CollectorBased(this));
    }

    /**
     * Picks an arbitrary issue, removes it, then handles its outward links (children side) and its
     * inward links (parents side); processLinks may add more issues, and the loop ends when none
     * remain.
     */
    private void doCollect(LinkSource source) {
      preCollect();
      while (!myTodo.isEmpty()) {
        Iterator<Long> it = myTodo.iterator();
        long issue = it.next();
        it.remove();
        processLinks(issue, source, false);
        processLinks(issue, source, true);
      }
    }

    protected void preCollect() {
      mySourceMap.clear();
      myTargetMap.clear();
      myValidLinks.clear();
      myIssues.clear();
      myTodo.clear();
      myTodo.addAll(myKernel.toList());
    }

    protected abstract void processLinks(long issue, LinkSource source, boolean parents);
  }

  /**
   * Accepts a link only under the expansion rules relative to the existing issues; myExisting
   * starts as a copy of the given list and grows as links are accepted.
   */
  static class Expanding extends BaseExpanding {
    private final LongList myExisting0;
    private final Set<Long> myExisting = new HashSet<>();
    private final boolean myExpandChildren;
    private final boolean myExpandParents;

    public Expanding(
      IssueLinkManager linkManager, LinksSyncParams params, LongList kernel, LongList existing)
    {
      super(linkManager, params.getLinkTypeId(), kernel);
      assert !params.isExpandBoth();
      myExisting0 = existing;
      // When child direction is inward, the parent and child flags swap. For example,
      // isExpandParent true with inward children sets myExpandChildren true here.
      myExpandChildren = params.isChildDirectionInward() ? params.isExpandParent() : params.isExpandChild();
      myExpandParents = params.isChildDirectionInward() ? params.isExpandChild() : params.isExpandParent();
    }

    public Expanding(IssueLinkManager linkManager, long linkTypeId, LongList kernel, LongList existing,
      boolean expandChildren, boolean expandParents)
    {
      super(linkManager, linkTypeId, kernel);
      myExisting0 = existing;
      myExpandChildren = expandChildren;
      myExpandParents = expandParents;
    }

    @Override
    protected void preCollect() {
      super.preCollect();
      myExisting.clear();
      myExisting.addAll(myExisting0.toList());
    }

    @Override
    protected void processLinks(long issue, LinkSource source, boolean parents) {
      List<LinkBean> links = parents ? source.getInwardLinks(issue) : source.getOutwardLinks(issue);
      if (links.isEmpty())
        return;
      myIssues.add(issue);
      for (LinkBean link : links) {
        if (myValidLinks.contains(link))
          continue;
        boolean linkIsValid;
        // Rule: if the visited issue exists, the link is accepted when expansion in this direction
        // is on or the other end also exists. If it does not exist, the link is accepted only when
        // the opposite-direction flag is on and the other end exists.
        boolean issueExists = myExisting.contains(issue);
        long other = parents ? link.getSource() : link.getDestination();
        if (issueExists) {
          linkIsValid = (parents ? myExpandParents : myExpandChildren) || myExisting.contains(other);
        } else {
          linkIsValid = (parents ? myExpandChildren : myExpandParents) && myExisting.contains(other);
        }
        // The other end is queued even when the link is rejected, so its links are looked at
        // later, when more issues may have become existing.
        if (myIssues.add(other))
          myTodo.add(other);
        // Accepting a link makes both ends existing; an end that just became existing is queued
        // again so its links are rechecked under the existing-issue rule. For example, with issue
        // 5 existing, myExpandChildren true and an outward link 5→7, the link is accepted and 7 is
        // queued.
        if (linkIsValid && addValidLink(link)) {
          if (myExisting.add(issue))
            myTodo.add(issue);
          if (myExisting.add(other))
            myTodo.add(other);
        }
      }
    }
  }


  /**
   * Accepts every link of the type reachable from the kernel in either direction; an issue is
   * queued only through a link that was newly added.
   */
  static class AutosyncBoth extends BaseExpanding {
    public AutosyncBoth(IssueLinkManager linkManager, long linkTypeId, LongList kernel) {
      super(linkManager, linkTypeId, kernel);
    }

    @Override
    protected void processLinks(long issue, LinkSource source, boolean parents) {
      List<LinkBean> links = parents ? source.getInwardLinks(issue) : source.getOutwardLinks(issue);
      if (links.isEmpty())
        return;
      myIssues.add(issue);
      for (LinkBean link : links) {
        if (addValidLink(link)) {
          Long other = parents ? link.getSource() : link.getDestination();
          if (myIssues.add(other))
            myTodo.add(other);
        }
      }
    }
  }


  /**
   * Takes every link of the type with no kernel; recollect is empty, so the first collect result
   * stays as it is.
   */
  static class ImportBoth extends LinkCollector {
    public ImportBoth(IssueLinkManager linkManager, long linkTypeId) {
      super(linkManager, linkTypeId);
    }

    @Override
    public void collect() {
      for (IssueLink link : myLinkManager.getIssueLinks(myLinkTypeId)) {
        LinkBean bean = LinkBean.fromLink(link);
        // LinkBean.fromLink may return null, and such links are skipped.
        if (bean != null)
          addValidLink(bean);
      }
    }

    @Override
    public void recollect() {
    }
  }
}
