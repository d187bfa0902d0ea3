package com.almworks.jira.structure.extension.sync.links;

import com.atlassian.jira.issue.link.IssueLink;
import org.jetbrains.annotations.Nullable;

/**
 * A parent-child pair of issues in the links graph. A link read from Jira keeps its issue link;
 * a link the synchronizer has added and not yet created in Jira has none. Two links are equal
 * when they join the same parent and child.
 */
class Link {
  final long parent;
  final long child;
  @Nullable
  final IssueLink link;

  Link(long parent, long child) {
    this(parent, child, null);
  }

  Link(long parent, long child, @Nullable IssueLink link) {
    this.parent = parent;
    this.child = child;
    this.link = link;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Link)) return false;
    Link other = (Link) o;
    // The Jira link is left out of equality. An added link equals a read link for the same pair,
    // so sets hold one link per pair.
    return parent == other.parent && child == other.child;
  }

  @Override
  public int hashCode() {
    // Matches equals: only the parent and the child go into the hash.
    return 31 * Long.hashCode(parent) + Long.hashCode(child);
  }

  @Override
  public String toString() {
    return parent + "->" + child + (link != null ? "(" + link.getId() + ")" : "");
  }
}
