/*
 * Walks a forest in depth-first pre-order, reporting each issue with its own index and its
 * parent's index and issue id. Root issues get parent index -1 and parent id 0.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.api.forest.Forest;

class ForestWalker {
  public interface Visitor {
    void visitIssue(int index, long issue, int parentIndex, long parent);
  }

  public static void walk(Forest forest, Visitor visitor) {
    for (int index = 0; index < forest.size();)
      index = walk(index, -1, forest, visitor);
  }

  /**
   * Returns the index just past the subtree rooted at index. Example: for depths [0,1,1,0],
   * walking from 0 visits rows 1 and 2 as children and returns 3.
   */
  private static int walk(int index, int parentIndex, Forest forest, Visitor visitor) {
    long issue = forest.getIssue(index);
    long parent = parentIndex < 0 ? 0 : forest.getIssue(parentIndex);
    visitor.visitIssue(index, issue, parentIndex, parent);
    parentIndex = index;

    int depth = forest.getDepth(index++);
    while (index < forest.size() && forest.getDepth(index) > depth)
      index = walk(index, parentIndex, forest, visitor);
    return index;
  }
}
