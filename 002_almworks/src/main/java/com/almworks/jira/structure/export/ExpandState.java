package com.almworks.jira.structure.export;

import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.HashSet;
import java.util.Set;

/**
 * The rows a client shows expanded, as the export request hands them over: parts separated by '.', "++" (all levels
 * expanded) or "--" (none), then "+ROW" (expanded) or "-ROW" (collapsed) for the rows that differ from the default.
 * The default counts levels below the forest's top rows that are not the client's own (the title row).
 */
public class ExpandState {
  /**
   * With no "++" or "--" part, every level is expanded by default.
   */
  private int myDefaultExpandLevel = Integer.MAX_VALUE;
  private final Set<Long> myExpanded = new HashSet<>();
  private final Set<Long> myCollapsed = new HashSet<>();

  public static ExpandState parse(String expand, int depthOffset) {
    ExpandState r = new ExpandState();
    for (String part : expand.split("\\.")) {
      if (part.isEmpty()) continue;
      if ("++".equals(part)) {
        r.myDefaultExpandLevel = Integer.MAX_VALUE;
      } else if ("--".equals(part)) {
        // Levels above the offset stay expanded: with offset 1 the title row at depth 0 is
        // expanded and its children at depth 1 are not.
        r.myDefaultExpandLevel = depthOffset;
      } else {
        try {
          // A bare "+" or "-" leaves an empty number and is dropped; any first character other
          // than '+' counts as collapsed.
          long id = Long.parseLong(part.substring(1));
          (part.charAt(0) == '+' ? r.myExpanded : r.myCollapsed).add(id);
        } catch (NumberFormatException ignored) {
          // a part that names no row is left out
        }
      }
    }
    return r;
  }

  public boolean isExpanded(long rowId, int depth) {
    // Expanded by default when the depth is below the default level: level 2 expands depths 0 and
    // 1.
    boolean expanded = myDefaultExpandLevel > depth;
    if (expanded && myCollapsed.contains(rowId)) return false;
    if (!expanded && myExpanded.contains(rowId)) return true;
    return expanded;
  }

  /** Rows under a collapsed row are collapsed too (those with children, within the default level). */
  public void collapseAllUnderCollapsed(Forest forest) {
    // The index is advanced inside the body, and the inner loop skips a collapsed row's whole
    // subtree.
    for (int i = 0, size = forest.size(); i < size; ) {
      if (isExpanded(forest.getRow(i), forest.getDepth(i))) {
        i++;
        continue;
      }
      // The subtree end is exclusive; the collapsed row itself is stepped over.
      int subtreeEnd = forest.getSubtreeEnd(i++);
      for (; i < subtreeEnd; i++) {
        long row = forest.getRow(i);
        myExpanded.remove(row);
        int depth = forest.getDepth(i);
        // Only rows that are expanded by default and have a child (the next row is deeper) need
        // marking; the rest already read as collapsed.
        if (depth < myDefaultExpandLevel && i < subtreeEnd - 1 && depth < forest.getDepth(i + 1)) {
          myCollapsed.add(row);
        }
      }
    }
  }
}
