/*
 * Describes one batch of forest operations that takes a structure from one version to another. The
 * op list is exposed read-only. The sorted, duplicate-free unions of affected issues, parents and
 * ancestors over all ops are each computed on first request and then cached.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.forest.ForestOp;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LazyStructureChanges implements StructureListener.StructureChanges {
  private final long myVersionBefore;
  private final long myVersionAfter;
  private final List<ForestOp> myOpList;

  private volatile LongList myAffectedIssuesSorted;
  private volatile LongList myParentsSorted;
  private volatile LongList myAncestorsSorted;

  /**
   * The assert expects one op per version step; for example, versions 10 to 13 need three ops. The
   * list is wrapped, not copied, so later changes by the caller show through.
   */
  public LazyStructureChanges(long versionBefore, long versionAfter, @NotNull List<ForestOp> reusableOpList) {
    assert versionAfter - versionBefore == reusableOpList.size() :
      versionBefore + " " + versionAfter + " " + reusableOpList;
    myVersionBefore = versionBefore;
    myVersionAfter = versionAfter;
    myOpList = Collections.unmodifiableList(reusableOpList);
  }

  @NotNull
  @Override
  public List<ForestOp> getForestOps() {
    return myOpList;
  }

  @Override
  public LongList getAffectedIssuesSorted() {
    // The volatile field is read once into r. Two threads may both build the set, which is
    // harmless because each builds the same result and the last write wins.
    LongList r = myAffectedIssuesSorted;
    if (r == null) {
      LongSetBuilder b = new LongSetBuilder();
      for (ForestOp op : myOpList)
        b.addAll(op.getAffectedIssues());
      myAffectedIssuesSorted = r = b.toSortedCollection();
    }
    return r;
  }

  @Override
  public LongList getParentsSorted() {
    LongList r = myParentsSorted;
    if (r == null) {
      LongSetBuilder b = new LongSetBuilder();
      for (ForestOp op : myOpList)
        b.addAll(op.getParents());
      myParentsSorted = r = b.toSortedCollection();
    }
    return r;
  }

  @Override
  public LongList getAncestorsSorted() {
    LongList r = myAncestorsSorted;
    if (r == null) {
      LongSetBuilder b = new LongSetBuilder();
      for (ForestOp op : myOpList)
        b.addAll(op.getAncestors());
      myAncestorsSorted = r = b.toSortedCollection();
    }
    return r;
  }

  @Override
  public long getVersionBefore() {
    return myVersionBefore;
  }

  @Override
  public long getVersionAfter() {
    return myVersionAfter;
  }

  @Override
  public String toString() {
    return myVersionBefore + ":" + myVersionAfter + ":" + myOpList;
  }
}
