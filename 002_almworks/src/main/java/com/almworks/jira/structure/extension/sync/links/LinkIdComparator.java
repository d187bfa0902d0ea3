package com.almworks.jira.structure.extension.sync.links;

import com.atlassian.jira.issue.link.IssueLink;

import java.util.Comparator;

/**
 * Orders links by the id of their Jira issue link, that is, in the order they were created; links
 * not yet created in Jira come after them.
 */
class LinkIdComparator implements Comparator<Link> {
  @Override
  public int compare(Link o1, Link o2) {
    IssueLink l1 = o1.link;
    IssueLink l2 = o2.link;
    Long id1 = l1 == null ? null : l1.getId();
    Long id2 = l2 == null ? null : l2.getId();
    // Links without an id sort after all others and tie with each other, so their order is kept
    // only by a stable sort.
    if (id1 == null) return id2 == null ? 0 : 1;
    if (id2 == null) return -1;
    return id1.compareTo(id2);
  }
}
