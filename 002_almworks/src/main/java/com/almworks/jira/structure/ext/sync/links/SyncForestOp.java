/*
 * Represents one pending change to a structure's forest (removing a subtree, adding an issue, or
 * moving a subtree) as an immutable object that is built first and later replayed against a
 * structure through apply and a ForestAccessor. Each op holds the issue, a target parent and a
 * preceding sibling. Add and Move recover when the target parent is missing by first adding that
 * parent as the last top-level row. Move also untangles a move that would put an issue under its
 * own descendant.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.util.StructureUtil;

abstract class SyncForestOp {
  protected final long myIssue;
  /**
   * Target parent and preceding sibling. Both are -1 for Remove, and for Add or Move an after of
   * -1 means "append as the last child of myUnder".
   */
  protected final long myUnder;
  protected final long myAfter;

  private SyncForestOp(long issue, long under, long after) {
    myIssue = issue;
    myUnder = under;
    myAfter = after;
  }

  private SyncForestOp(long issue) {
    this(issue, -1, -1);
  }

  long getIssue() {
    return myIssue;
  }

  long getUnder() {
    return myUnder;
  }

  long getAfter() {
    return myAfter;
  }

  public abstract void apply(long structure, ForestAccessor accessor) throws StructureException;

  static class Remove extends SyncForestOp {
    Remove(long issue) {
      super(issue);
    }

    public void apply(long structure, ForestAccessor accessor) throws StructureException {
      accessor.removeSubtree(structure, myIssue);
    }

    @Override
    public String toString() {
      return "rem(" + StructureUtil.getDebugIssueString(myIssue) + ")";
    }
  }

  static class Add extends SyncForestOp {
    Add(long issue, long under, long after) {
      super(issue, under, after);
    }

    public void apply(long structure, ForestAccessor accessor) throws StructureException {
      // The last child is looked up at apply time rather than at construction, so ops applied one
      // after another see the forest as the earlier ops left it.
      long after = myAfter == -1 ? accessor.getForest(structure).getLastChild(myUnder) : myAfter;
      try {
        accessor.addIssue(structure, myIssue, myUnder, after);
      } catch (StructureException e) {
        // If we're adding under some issue that does not exist in a structure, put it under root and redo
        if (e.getError() == StructureError.ISSUE_MISSING_FROM_STRUCTURE && e.getIssue() == myUnder) {
          accessor.addIssue(structure, myUnder, 0L, accessor.getForest(structure).getLastChild(0L));
          // The retry reuses the after value computed before the parent existed. Only the failure
          // whose reported issue is myUnder is handled; any other error propagates unchanged.
          accessor.addIssue(structure, myIssue, myUnder, after);
        } else
          throw e;
      }
    }

    @Override
    public String toString() {
      return "add(" + StructureUtil.getDebugIssueString(myIssue)
        + "," + StructureUtil.getDebugIssueString(myUnder)
        + "," + StructureUtil.getDebugIssueString(myAfter) + ")";
    }
  }

  static class Move extends SyncForestOp {
    Move(long issue, long under, long after) {
      super(issue, under, after);
    }

    public void apply(long structure, ForestAccessor accessor) throws StructureException {
      long after = myAfter == -1 ? accessor.getForest(structure).getLastChild(myUnder) : myAfter;
      try {
        accessor.moveSubtree(structure, myIssue, myUnder, after);
      } catch (StructureException e) {
        if (e.getError() == StructureError.ISSUE_MISSING_FROM_STRUCTURE && e.getIssue() == myUnder) {
          // If we're moving to some issue that does not exist in a structure, put it under root and redo
          accessor.addIssue(structure, myUnder, 0L, accessor.getForest(structure).getLastChild(0L));
          accessor.moveSubtree(structure, myIssue, myUnder, after);
        } else if (e.getError() == StructureError.INVALID_MOVE) {
          // It was caught in loop
          // As a workaround move `under` to lowest common ancestor of `under` and `issue`
          Forest forest = accessor.getForest(structure);
          int underIndex = forest.indexOf(myUnder);
          assert underIndex >= 0;
          // The parent path of under lists its ancestors. If issue is not among them, the move is
          // invalid for some other reason and the original exception is rethrown.
          LongArray ancestorsOfUnder = forest.getParentPathForIndex(underIndex);
          int problemIndex = ancestorsOfUnder.indexOf(myIssue);
          if (problemIndex < 0) {
            throw e;
          } else {
            // `under` goes right after `issue` under their common parent, then `issue` is moved under `under`
            long lastCommonAncestor = problemIndex == 0 ? 0L : ancestorsOfUnder.get(problemIndex - 1);
            accessor.moveSubtree(structure, myUnder, lastCommonAncestor, myIssue);
            accessor.moveSubtree(structure, myIssue, myUnder, after);
          }
        } else {
          throw e;
        }
      }
    }

    @Override
    public String toString() {
      return "mov(" + StructureUtil.getDebugIssueString(myIssue)
        + "," + StructureUtil.getDebugIssueString(myUnder)
        + "," + StructureUtil.getDebugIssueString(myAfter) + ")";
    }
  }
}
