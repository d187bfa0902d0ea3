/*
 * Supplies the inward and outward links of one issue to the expanding collectors. ManagerBased
 * asks the issue link manager and keeps only links of one type that have both ends and do not
 * point to themselves. CollectorBased answers from a copy of a collector's source and target maps,
 * so a recollect walks only links it already accepted. Inward links are those whose destination is
 * the issue; outward links are those whose source is.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.util.La;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

interface LinkSource {
  List<LinkBean> getInwardLinks(long issue);

  List<LinkBean> getOutwardLinks(long issue);


  /**
   * Returns null to drop a link: an absent argument, a missing source or destination, a link from
   * an issue to itself, or a type id other than the wanted one.
   */
  static class TypeIdFilter extends La<IssueLink, IssueLink> {
    private final long myWantedTypeId;

    public TypeIdFilter(long wantedTypeId) {
      myWantedTypeId = wantedTypeId;
    }

    @Override
    public IssueLink la(IssueLink argument) {
      if (argument != null) {
        if (argument.getSourceId() == null || argument.getDestinationId() == null)
          return null;
        if (argument.getSourceId().equals(argument.getDestinationId()))
          return null;
        Long typeId = argument.getLinkTypeId();
        if (typeId != null && typeId == myWantedTypeId)
          return argument;
      }
      return null;
    }
  }


  static class ManagerBased implements LinkSource {
    private final IssueLinkManager myLinkManager;
    private final TypeIdFilter myTypeIdFilter;

    public ManagerBased(IssueLinkManager linkManager, long linkTypeId) {
      myLinkManager = linkManager;
      myTypeIdFilter = new TypeIdFilter(linkTypeId);
    }

    @Override
    public List<LinkBean> getInwardLinks(long issue) {
      // The filter drops unwanted links before each remaining IssueLink is turned into a LinkBean
      // list.
      return LinkBean.LINK_BEAN.arrayList(
        myTypeIdFilter.filter(
          myLinkManager.getInwardLinks(issue)
        )
      );
    }

    @Override
    public List<LinkBean> getOutwardLinks(long issue) {
      return LinkBean.LINK_BEAN.arrayList(
        myTypeIdFilter.filter(
          myLinkManager.getOutwardLinks(issue)
        )
      );
    }
  }


  static class CollectorBased implements LinkSource {
    private final Map<Long, List<LinkBean>> mySourceMap;
    private final Map<Long, List<LinkBean>> myTargetMap;

    public CollectorBased(LinkCollector collector) {
      // Copies the key-to-list entries, so a later clear of the collector's multimaps leaves these
      // keys in place; the lists themselves are the same objects.
      mySourceMap = new HashMap<>(collector.getSourceMap());
      myTargetMap = new HashMap<>(collector.getTargetMap());
    }

    @Override
    public List<LinkBean> getInwardLinks(long issue) {
      // Inward links of an issue are the ones keyed by it as destination; an issue with no entry
      // yields an empty list, and the returned view cannot be modified.
      List<LinkBean> links = myTargetMap.get((Long) issue);
      return links == null ? Collections.<LinkBean>emptyList() : Collections.unmodifiableList(links);
    }

    @Override
    public List<LinkBean> getOutwardLinks(long issue) {
      List<LinkBean> links = mySourceMap.get((Long) issue);
      return links == null ? Collections.<LinkBean>emptyList() : Collections.unmodifiableList(links);
    }
  }
}
