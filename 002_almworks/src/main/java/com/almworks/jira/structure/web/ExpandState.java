/*
 * Tracks which tree rows show as expanded, using a default depth below which rows are expanded
 * plus per-issue overrides in two sets. parse reads a dot-separated form made of "++", "--", "+id"
 * and "-id" tokens, and toString writes it back with sorted ids. isExpanded combines the default
 * with the overrides, and collapseAllUnderCollapsed rewrites the overrides so rows inside a
 * collapsed subtree stay collapsed.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.forest.Forest;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ExpandState {
  private static final ExpandState DEFAULT = new ExpandState(Integer.MAX_VALUE);
  private int myDefaultExpandLevel;
  private final Set<Long> myExpanded = new HashSet<>();
  private final Set<Long> myCollapsed = new HashSet<>();

  public ExpandState(int defaultExpandLevel) {
    myDefaultExpandLevel = defaultExpandLevel;
  }

  public void setDefaultExpandLevel(int defaultExpandLevel) {
    myDefaultExpandLevel = defaultExpandLevel;
  }

  /**
   * Null or empty input returns the shared DEFAULT instance. For "++.-5.+7" the default stays
   * unlimited, issue 5 is collapsed and issue 7 is expanded, while a part such as "+x" is skipped.
   */
  public static ExpandState parse(String expand) {
    ExpandState r = new ExpandState(Integer.MAX_VALUE);
    if (expand == null || expand.length() == 0)
      return DEFAULT;
    String[] parts = expand.split("\\.");
    for (String part : parts) {
      if (part.length() == 0) {
        // skip empty parts
      } else if ("++".equals(part)) {
        r.setDefaultExpandLevel(Integer.MAX_VALUE);
      } else if ("--".equals(part)) {
        r.setDefaultExpandLevel(0);
      } else {
        char c = part.charAt(0);
        try {
          Long id = Long.parseLong(part.substring(1));
          (c == '+' ? r.myExpanded : r.myCollapsed).add(id);
        } catch (NumberFormatException x) {
          // ignore bogus URL part
        }
      }
    }
    return r;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    if (myDefaultExpandLevel == 0)
      b.append("--");
    else if (myDefaultExpandLevel == Integer.MAX_VALUE)
      b.append("++");
    else
      b.append("+(").append(myDefaultExpandLevel).append(')');
    for (Long id : new TreeSet<Long>(myExpanded)) {
      b.append(".+").append(id);
    }
    for (Long id : new TreeSet<Long>(myCollapsed)) {
      b.append(".-").append(id);
    }
    return b.toString();
  }

  public boolean isExpanded(long issueId, int depth) {
    // A row starts expanded when its depth is below the default level, and an override only
    // matters when it flips that. With default 1, a depth-0 row listed in myCollapsed is
    // collapsed, and a depth-2 row listed in myExpanded is expanded.
    boolean expanded = myDefaultExpandLevel > depth;
    if (expanded && myCollapsed.contains(issueId))
      expanded = false;
    else if (!expanded && myExpanded.contains(issueId))
      expanded = true;
    return expanded;
  }

  /**
   * Doesn't touch state for expanded items
   */
  public void collapseAllUnderCollapsed(Forest forest) {
    if (forest == null || forest.isEmpty())
      return;
    for (int i = 0, size = forest.size(); i < size;) {
      if (!isExpanded(forest.getIssue(i), forest.getDepth(i))) {
        // this is collapsed, so we collapse everything beneath it
        int subtreeEnd = forest.getSubtreeEnd(i++);
        while (i < subtreeEnd) {
          long issue = forest.getIssue(i);
          myExpanded.remove(issue);
          int depth = forest.getDepth(i);
          // for every item in the subtree which has children, if its depth is above default expand level,
          // add it to myCollapsed and let myDefaultExpandLevel work its magic
          if (depth < myDefaultExpandLevel && i < subtreeEnd - 1 && depth < forest.getDepth(i + 1)) { // item has children
            myCollapsed.add(issue);
          }
          i++;
        }
      } else {
        i++;
      }
    }
  }
}
