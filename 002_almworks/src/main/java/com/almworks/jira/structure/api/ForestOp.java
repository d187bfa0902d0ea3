/*
 * Describes one change to a structure's forest as an immutable value. GLOBAL is the single
 * non-incremental op, and all its lists are empty. Move, Merge and Delete are incremental: each
 * reports the affected issues, the previous parents and the anchor issues, and has an updateIndex
 * hook that adds or removes issue/structure pairs in an IssueStructureMap. Issue ids of zero or
 * below count as "none" throughout, so they never go into the anchor or parent lists.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongListConcatenation;
import com.almworks.jira.structure.util.IssueStructureMap;

public abstract class ForestOp {
  /**
   * Shared instance; the private constructor of Global makes this the only Global that can exist.
   */
  public static final ForestOp GLOBAL = new Global();

  public abstract boolean isIncremental();

  public abstract LongList getAffectedIssues();

  public abstract LongList getPreviousParents();

  public abstract LongList getAnchorIssues();

  public abstract void updateIndex(IssueStructureMap issueIndex, long structureId);

  public static class Global extends ForestOp {
    private Global() {
    }

    public boolean isIncremental() {
      return false;
    }

    public LongList getAffectedIssues() {
      return LongList.EMPTY;
    }

    public LongList getAnchorIssues() {
      return LongList.EMPTY;
    }

    public LongList getPreviousParents() {
      return LongList.EMPTY;
    }

    public void updateIndex(IssueStructureMap issueIndex, long structureId) {
      // With assertions enabled this throws AssertionError; with them disabled the method does
      // nothing.
      assert false : "should never be called";
    }
  }

  public static class Move extends ForestOp {
    private final long myIssue;
    private final long myUnder;
    private final long myAfter;
    private final long myFromUnder;
    private final LongArray myAnchor;

    /**
     * The anchor always holds the moved issue first, then under and after only when positive. For
     * example, Move(5, 0, 7, 2) anchors [5, 7] and reports previous parents [2].
     */
    public Move(long issue, long under, long after, long fromUnder) {
      myAnchor = new LongArray(3);
      myIssue = issue;
      myUnder = under;
      myAfter = after;
      myFromUnder = fromUnder;
      myAnchor.add(issue);
      if (under > 0) myAnchor.add(under);
      if (after > 0) myAnchor.add(after);
    }

    public void updateIndex(IssueStructureMap issueIndex, long structureId) {
      // move does not change structure index
    }

    public LongList getAffectedIssues() {
      // Builds a new one-element list on each call.
      return LongArray.create(myIssue);
    }

    public LongList getPreviousParents() {
      return myFromUnder > 0 ? LongArray.create(myFromUnder) : LongList.EMPTY;
    }

    public LongList getAnchorIssues() {
      // Returns the field itself; no copy is made.
      return myAnchor;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }

    public long getIssue() {
      return myIssue;
    }

    public boolean isIncremental() {
      return true;
    }
  }

  public static class Merge extends ForestOp {
    private final Forest myForest;
    private final long myUnder;
    private final long myAfter;
    private final LongList myAnchor;
    private final LongList myPreviousParents;

    /**
     * previousParents is stored as passed. The forest must be non-empty (asserted) and is kept in
     * its immutable form.
     */
    public Merge(Forest forest, long under, long after, LongList previousParents) {
      myPreviousParents = previousParents;
      assert forest.size() > 0 : forest + " " + under + " " + after;
      myForest = forest.makeImmutable();
      myUnder = under;
      myAfter = after;
      // With no positive under or after, the anchors are just the forest's issues. Otherwise the
      // positive ids come first, followed by the forest's issues; for example, under=3, after=0
      // and issues [10, 11] give [3, 10, 11].
      if (myUnder <= 0 && myAfter <= 0) {
        myAnchor = myForest.getIssues();
      } else {
        LongArray array = new LongArray();
        if (myUnder > 0) array.add(myUnder);
        if (myAfter > 0) array.add(myAfter);
        myAnchor = new LongListConcatenation(array, myForest.getIssues());
      }
    }

    public boolean isIncremental() {
      return true;
    }

    public LongList getAffectedIssues() {
      return myForest.getIssues();
    }

    public LongList getPreviousParents() {
      return myPreviousParents;
    }

    public LongList getAnchorIssues() {
      return myAnchor;
    }

    /**
     * Adds a pairing of each merged issue with structureId.
     */
    public void updateIndex(IssueStructureMap issueIndex, long structureId) {
      LongList issues = myForest.getIssues();
      for (int i = 0; i < issues.size(); i++) {
        long issue = issues.get(i);
        issueIndex.add(issue, structureId);
      }
    }

    public Forest getForest() {
      return myForest;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }
  }

  public static class Delete extends ForestOp {
    private final long myIssue;
    private final Forest myRemoved;
    private final long myFromParent;

    /**
     * The removed forest must be empty or start with the deleted issue (asserted), so the affected
     * issues begin with that issue.
     */
    public Delete(long issue, Forest removed, long fromParent) {
      myIssue = issue;
      myRemoved = removed;
      myFromParent = fromParent;
      assert removed.isEmpty() || removed.getIssues().get(0) == issue : issue + " " + removed;
    }

    public long getIssue() {
      return myIssue;
    }

    public boolean isIncremental() {
      return true;
    }

    public LongList getAffectedIssues() {
      return myRemoved.getIssues();
    }

    public LongList getPreviousParents() {
      return myFromParent > 0 ? LongArray.create(myFromParent) : LongList.EMPTY;
    }

    public LongList getAnchorIssues() {
      // The anchors equal the affected issues, which are the removed forest's issues.
      return getAffectedIssues();
    }

    /**
     * Drops the pairing of each removed issue with structureId, mirroring Merge.updateIndex.
     */
    public void updateIndex(IssueStructureMap issueIndex, long structureId) {
      LongList issues = myRemoved.getIssues();
      for (int i = 0; i < issues.size(); i++) {
        long issue = issues.get(i);
        issueIndex.remove(issue, structureId);
      }
    }
  }
}
