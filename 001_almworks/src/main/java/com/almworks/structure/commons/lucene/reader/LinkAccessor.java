/*
 * Resolves the parent and child issue ids of an issue through issue links of a single link type,
 * read live from the link manager. Children follow the configured direction and parents its
 * inverse, so both go through one helper that gathers inward and/or outward links, keeps only the
 * configured type and maps each link to the issue at its other end.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class LinkAccessor implements IssueLinksIndexReader.LinkedChildrenAccessor {
  private final IssueLinkManager myIssueLinkManager;
  private final long myLinkTypeId;
  private final LinkDirection myDirection;

  public LinkAccessor(IssueLinkManager linkManager, long linkTypeId, LinkDirection direction) {
    myIssueLinkManager = linkManager;
    myLinkTypeId = linkTypeId;
    myDirection = direction;
  }

  public LongList getParents(long issueId) {
    return getNeighbors(issueId, myDirection.inverse());
  }

  @NotNull
  @Override
  public LongList getChildren(long issueId) {
    return getNeighbors(issueId, myDirection);
  }

  private LongList getNeighbors(long issueId, LinkDirection direction) {
    Stream<IssueLink> links = Stream.empty();
    // Inward links are collected before outward ones, so with both directions the result lists
    // inward neighbors first; no links gives an empty list.
    if (direction.includesInward()) {
      links = Stream.concat(links, myIssueLinkManager.getInwardLinks(issueId).stream());
    }
    if (direction.includesOutward()) {
      links = Stream.concat(links, myIssueLinkManager.getOutwardLinks(issueId).stream());
    }
    Function<IssueLink, Long> getNeighbor;
    // An inward link points at this issue, so the neighbor is its source; an outward link's
    // neighbor is its destination.
    if (direction.isInward()) {
      getNeighbor = IssueLink::getSourceId;
    } else if (direction.isOutward()) {
      getNeighbor = IssueLink::getDestinationId;
    } else {
      // Covers a direction that is neither purely inward nor purely outward, picking whichever end
      // is not this issue; a link from 5 to 9 queried from 9 yields 5.
      getNeighbor = l -> l.getSourceId() == issueId ? l.getDestinationId() : l.getSourceId();
    }
    return LongArray.create(links
      .filter(l -> l.getLinkTypeId() == myLinkTypeId)
      .map(getNeighbor)
      .collect(Collectors.toList()));
  }
}
