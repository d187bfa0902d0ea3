package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.structure.commons.util.RowIssueCache;

/**
 * Walks a forest from top to bottom, visiting each issue row with the issue of its parent row.
 */
class ForestIssuesScanner {
  interface ForestParentChildIssueVisitor {
    /**
     * @param i the row's index in the forest
     * @param issue the row's issue
     * @param parentIssue the issue of the parent row, or 0 if the row is a root or its parent is not an issue
     */
    void visitParent(int i, long issue, long parentIssue);

    /**
     * @param i the row's index in the forest
     * @param issue the row's issue
     * @param childrenIssues the issues of the row's child rows, in forest order
     * @param lastChildRow the row's last child row, or 0 if it has none
     */
    void visitChildren(int i, long issue, WritableLongList childrenIssues, long lastChildRow);
  }

  static void scanForestIssuesDown(Forest forest, RowIssueCache rowIssueCache, ForestParentChildIssueVisitor visitor) {
    for (int i = 0, n = forest.size(); i < n; i++) {
      long issue = rowIssueCache.getIssueId(forest.getRow(i));
      // Non-issue rows are not visited and get no child list. Their issue children are visited
      // with parentIssue 0.
      if (issue == 0) continue;
      int parent = forest.getParentIndex(i);
      long parentIssue = parent < 0 ? 0 : rowIssueCache.getIssueId(forest.getRow(parent));
      visitor.visitParent(i, issue, parentIssue);
      LongArray children = new LongArray();
      long lastChildRow = 0;
      // The loop jumps from child to child, because a child's subtree end is its next sibling's
      // index. For example, with A(depth 0), B(1), C(2), D(1), the children of A are at 1 and then
      // 3, and C is skipped.
      for (int c = i + 1, end = forest.getSubtreeEnd(i); c < end; c = forest.getSubtreeEnd(c)) {
        // Set for every child, issue or not, so the last child row can be a non-issue row.
        lastChildRow = forest.getRow(c);
        long childIssue = rowIssueCache.getIssueId(lastChildRow);
        if (childIssue != 0) children.add(childIssue);
      }
      visitor.visitChildren(i, issue, children, lastChildRow);
    }
  }
}
