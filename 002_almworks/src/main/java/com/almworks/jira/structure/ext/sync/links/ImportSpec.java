/*
 * Collects child-to-parent links between issues, excludes issues whose links conflict or form
 * cycles, and turns the rest into a forest. setParent keeps a child-to-parent map and a
 * parent-to-children map in step and records rejected issues in the error map. validate walks each
 * child's parent chain and prunes cycles, and both map and getForest run it first. getForest then
 * empties both link maps, so a later call sees no links.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.ArrayForest;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ImportSpec {
  private int myIssuesScanned;

  /**
   * Holds issue ids excluded from the forest; every value put here is null, so only the key
   * matters, and setParent ignores any pair that touches such an id.
   */
  private final Map<Long, String> myIssueErrors = new HashMap<Long, String>();

  /**
   * Maps each parent id to its children in insertion order; the linked map makes getForest pick
   * roots in the order the parents were first seen.
   */
  private final Map<Long, LongArray> myIssueMap = new LinkedHashMap<Long, LongArray>();
  private final Map<Long, Long> myParentMap = new HashMap<Long, Long>();

  private boolean myValidated;

  private String myErrorMessage;
  private Throwable myErrorCause;

  public void setIssuesScanned(int issuesScanned) {
    myIssuesScanned = issuesScanned;
  }

  public void setParent(Issue child, Issue parent) {
    if (child == null || parent == null)
      return;
    setParent(child.getId(), parent.getId());
  }

  /**
   * A repeated identical pair does nothing, but a second, different parent excludes the child:
   * (5,7) then (5,8) removes 5 from 7's list, never adds it to 8, and marks 5 as an error.
   */
  public void setParent(Long child, Long parent) {
    if (parent == null || child == null)
      return;
    if (myIssueErrors.containsKey(child) || myIssueErrors.containsKey(parent))
      return;

    myValidated = false;

    if (child.equals(parent)) {
      // an issue can't be its own parent
      myIssueErrors.put(child, null);
      return;
    }

    Long oldParent = myParentMap.put(child, parent);
    if (oldParent != null) {
      if (oldParent.equals(parent))
        return;
      // more than one parent: the child is excluded altogether
      myParentMap.remove(child);
      removeFromIssueMap(oldParent, child);
      myIssueErrors.put(child, null);
      return;
    }

    LongArray children = myIssueMap.get(parent);
    if (children == null) {
      children = new LongArray(1);
      myIssueMap.put(parent, children);
    }

    children.add(child);
  }

  private void removeFromIssueMap(Long parent, Long child) {
    LongArray children = myIssueMap.get(parent);
    if (children == null)
      return;

    //noinspection SuspiciousMethodCalls
    children.remove(child);
    if (children.isEmpty())
      myIssueMap.remove(parent);
  }

  public void setError(String message, Throwable cause) {
    myErrorMessage = message;
    myErrorCause = cause;
  }

  public Throwable getErrorCause() {
    return myErrorCause;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }

  public Map<Long, LongArray> map() {
    validate();
    return myIssueMap;
  }

  public void validate() {
    if (myValidated)
      return;

    List<Long> path = new ArrayList<>(); // used for cycle detection
    Set<Long> todo = new HashSet<Long>(myParentMap.keySet()); // to remove already checked issues from scope

    while (!todo.isEmpty()) {
      assert path.isEmpty();

      Long nextChild = todo.iterator().next();
      verifyRelationship(nextChild, path, todo);
      todo.remove(nextChild);
    }

    myValidated = true;
  }

  /**
   * Recurses from an issue to its parent, with path holding the issues below it. With links 1->2
   * and 2->1, the walk from 1 reaches 1 again at index 0 of [1,2], so both are failed; finally
   * pops path entries even if the recursion throws.
   */
  private void verifyRelationship(Long issue, List<Long> path, Set<Long> todo) {
    // cycle detection
    int idx = path.indexOf(issue);
    if (idx >= 0) {
      fail(issue, path.subList(idx, path.size()), idx == 0 ? null : path.get(idx - 1));
      return;
    }

    if (!todo.contains(issue))
      return;

    Long parent = myParentMap.get(issue);
    if (parent == null)
      return;

    // issue is its own parent
    if (parent.equals(issue)) {
      fail(issue, null, path.isEmpty() ? null : path.get(path.size() - 1));
      return;
    }

    if (myIssueErrors.containsKey(parent))
      return;

    path.add(issue);
    try {
      verifyRelationship(parent, path, todo);
    } finally {
      path.remove(issue);
    }

    todo.remove(parent);
  }

  public int getIssuesScanned() {
    return myIssuesScanned;
  }

  /**
   * Marks the issue and any cycle members as errors and drops their links; previous is the issue
   * just below the cycle in the walk, and its link into the cycle is cut.
   */
  private void fail(Long issue, @Nullable List<Long> path, @Nullable Long previous) {
    myIssueErrors.put(issue, null);
    myIssueMap.remove(issue);
    myParentMap.remove(issue);
    if (path != null) {
      // The cycle members are removed as parents and as children. Their children's lists go with
      // them, so those children are not placed in the forest unless they have children of their own.
      myParentMap.keySet().removeAll(path);
      myIssueMap.keySet().removeAll(path);
      for (Long id : path) {
        myIssueErrors.put(id, null);
      }
    }
    if (previous != null) {
      myParentMap.remove(previous);
    }
  }

  public Map<Long, String> getIssueErrors() {
    return myIssueErrors;
  }

  public Forest getForest() {
    validate();

    LongArray issues = new LongArray();
    IntArray depths = new IntArray();

    while (!myIssueMap.isEmpty()) {
      Long root = myIssueMap.keySet().iterator().next();

      // find root in parents hierarchy
      int k = 1000; // circuit breaker: nobody likes cycles
      for (Long p = myParentMap.get(root); p != null && !myIssueErrors.containsKey(p); p = myParentMap.get(p)) {
        root = p;
        if (--k <= 0)
          break;
      }

      buildSubtree(issues, depths, root, 0);
    }

    myParentMap.clear();

    return new ArrayForest(issues, depths, true);
  }

  /**
   * Emits the issue, then its subtrees in pre-order with their depths, and removes each visited
   * parent from the issue map so getForest's loop ends and no subtree is emitted twice.
   */
  private void buildSubtree(LongArray issues, IntArray depths, long issue, int depth) {
    issues.add(issue);
    depths.add(depth);
    LongArray children = myIssueMap.remove(issue);
    if (children != null) {
      int len = children.size();
      for (int i = 0; i < len; i++) {
        buildSubtree(issues, depths, children.get(i), depth + 1);
      }
    }
  }
}
