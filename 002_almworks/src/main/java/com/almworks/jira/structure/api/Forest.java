/*
 * Holds a forest of issue ids as two parallel lists: ids in preorder and the depth of each, with 0
 * for roots. A node's subtree is the contiguous run after it whose depths are strictly greater.
 * Parents, children, siblings and subtree ends are all found by scanning these depths. Merge, move
 * and remove edit both lists in place and are blocked once makeImmutable is called, while the
 * filter and copy methods build new forests. Assertions check that the lists have equal sizes, ids
 * are positive and unique, the first depth is 0, and depth rises by at most one per step.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// todo: maybe some of the methods can be replaced by ways of iterating over the whole forest?
public class Forest implements Cloneable {
  private static final Logger logger = LoggerFactory.getLogger(Forest.class);

  /**
   * Entry i here and entry i in myDepths describe the same node.
   */
  private WritableLongList myIssues;
  private WritableIntList myDepths;
  /**
   * Set only by makeImmutable and never cleared in this class; checkModification throws on every
   * mutator once it is true.
   */
  private boolean myImmutable;

  /**
   * Starts empty and mutable; the flag passed is reuseLists, not immutability.
   */
  public Forest() {
    this(new LongArray(), new IntArray(), true);
  }

  /**
   * One root, at depth 0.
   */
  public Forest(long issue) {
    this(LongArray.create(issue), IntArray.create(0), true);
  }

  /**
   * With reuseLists true, the given lists become this forest's storage, so outside edits to them
   * show up here. Invariants are checked only when assertions are enabled.
   */
  public Forest(WritableLongList issues, WritableIntList depths, boolean reuseLists) {
    myIssues = reuseLists ? issues : new LongArray(issues);
    myDepths = reuseLists ? depths : new IntArray(depths);
    assert checkInvariants();
  }

  public Forest(LongList issues, IntList depths) {
    this(new LongArray(issues), new IntArray(depths), true);
  }

  /**
   * Always returns true so it can sit inside an assert; the nested assert does the failing and
   * carries the diagnostic text.
   */
  boolean checkInvariants() {
    String problem = getDiagnosics();
    assert problem == null : problem;
    return true;
  }

  /**
   * Returns null when consistent, otherwise the first violation found. For example, depths
   * 0,1,2,1,0 pass, but 0,2 fails with "bad depth change" since 2 > 0+1. An empty forest is valid.
   */
  public String getDiagnosics() {
    int size = myIssues.size();
    if (size != myDepths.size())
      return "array size mismatch";
    if (size == 0)
      return null;
    if (myDepths.get(0) != 0)
      return "root not at 0 depth";
    Map<Long, Integer> issues = new HashMap<>();
    int depth = -1;
    for (int i = 0; i < size; i++) {
      long issue = myIssues.get(i);
      if (issue <= 0)
        return "bad issue @" +i + " " + issue + " " + this;
      Integer prev = issues.put(issue, i);
      if (prev != null)
        return "duplicate issue @" +i + " " + issue + " " + this;
      int d = myDepths.get(i);
      if (d < 0)
        return "bad depth @" + i + " " + d + " " + issue + " " + this;
      if (d > depth + 1)
        return "bad depth change @" + i + " " + depth + " " + d + " " + issue + " " + this;
      depth = d;
    }
    return null;
  }

  public boolean containsIssue(long issueId) {
    return myIssues.contains(issueId);
  }

  public void mergeForest(Forest forest, long under, long after) throws StructureException {
    mergeForest(forest, under, after, null);
  }

  /**
   * under <= 0 means top level. Issues already in this forest are moved, together with their
   * current subtrees, to their places in the merged shape. When previousParents is given, it
   * receives the old parent of each moved non-root issue. Null or empty input does nothing.
   */
  public void mergeForest(Forest forest, long under, long after, LongCollector previousParents)
    throws StructureException {
    if (forest == null || forest.isEmpty())
      return;
    assert checkInvariants();
    assert forest.checkInvariants();
    checkModification();

    // With no shared ids, the whole forest is inserted as one block and no per-issue moves are
    // needed.
    if (isMutuallyExclusiveWith(forest)) {
      addForestMutuallyExclusive(forest, under, after);
      return;
    }

    // general path
    // first, check we won't be creating circular structure
    if (under > 0) {
      // If under is absent, this index is negative and the loop is skipped; the later insertion
      // then throws ISSUE_MISSING_FROM_STRUCTURE.
      int parentIndex = myIssues.indexOf(under);
      // Walks from under up to its root. If any issue on that path is in the merged forest, it
      // would end up below itself.
      for (int p = parentIndex; p >= 0; p = getParentIndex(p)) {
        long pathIssue = myIssues.get(p);
        if (forest.containsIssue(pathIssue)) {
          throw new StructureException(StructureError.INVALID_MOVE,
            "cannot merge " + forest + " in " + this + " under " + under + ": issue " + pathIssue + " on parent path is in the merged forest");
        }
      }
    }
    int size = forest.size();
    // Each pass merges one root subtree and returns the index of the next root. That root becomes
    // the next `after`, so roots keep their order: with roots A,B, A goes after `after` and B
    // after A.
    for (int i = 0; i < size;) {
      long nextAfter = forest.getIssues().get(i);
      i = mergeSubforest(forest, i, under, after, previousParents);
      after = nextAfter;
    }
    assert checkInvariants();
  }

  /**
   * True when both forests share no id, and always true if either is empty. Sorts the smaller
   * forest's ids once, then binary-searches each id of the larger.
   */
  private boolean isMutuallyExclusiveWith(Forest forest) {
    if (size() == 0 || forest.size() == 0)
      return true;

    // sort issues in the smaller forest
    boolean sw = forest.size() < size();
    LongList sortIssues = sw ? forest.getIssues() : getIssues();
    LongList checkIssues = sw ? getIssues() : forest.getIssues();

    LongSetBuilder builder = new LongSetBuilder();
    builder.addAll(sortIssues);
    LongList sorted = builder.toSortedCollection();

    int size = checkIssues.size();
    for (int i = 0; i < size; i++) {
      if (sorted.binarySearch(checkIssues.get(i)) >= 0)
        return false;
    }
    return true;
  }

  /**
   * Places the issue at index of the given forest under `under` after `after`, then recursively
   * places its children under it in order. Returns the index just past that subtree in the given
   * forest. The first child gets subAfter 0, so it lands as the issue's first child.
   */
  private int mergeSubforest(Forest forest, int index, long under, long after, LongCollector previousParents) throws StructureException {
    LongList issues = forest.getIssues();
    long issue = issues.get(index);
    int thisIndex = indexOf(issue);
    if (thisIndex >= 0) {
      // need to move it
      if (previousParents != null) {
        // also "report" previous parent
        int parentIndex = getParentIndex(thisIndex);
        if (parentIndex >= 0)
          previousParents.add(myIssues.get(parentIndex));
      }
      // Moves the existing node with its whole current subtree, so descendants absent from the
      // merged forest stay under it.
      moveSubtreeAtIndex(thisIndex, under, after, issue);
    } else
      addForestMutuallyExclusive(new Forest(issue), under, after);
    IntList depths = forest.getDepths();
    int depth = depths.get(index);
    int size = forest.size();
    index++;
    long subAfter = 0;
    while (index < size && depths.get(index) > depth) {
      long nextSubAfter = issues.get(index);
      index = mergeSubforest(forest, index, issue, subAfter, previousParents);
      subAfter = nextSubAfter;
    }
    return index;
  }

  /**
   * The caller must ensure no id is shared, or duplicates break the invariants. A missing under
   * throws. An invalid after is only logged, and insertion falls back to the parent's first-child
   * position.
   */
  private void addForestMutuallyExclusive(Forest forest, long under, long after) throws StructureException {
    if (forest == null || forest.isEmpty())
      return;
    assert checkInvariants();
    assert forest.checkInvariants();
    checkModification();

    // find "under"
    int parentIndex = getUnderIndex(under);
    int parentDepth = parentIndex < 0 ? -1 : myDepths.get(parentIndex);
    // The default is right after the parent, that is, first child, or index 0 at top level.
    int insertAtIndex = parentIndex + 1;
    int insertAtDepth = parentDepth + 1;

    // find "after"
    if (after > 0) {
      int siblingIndex = myIssues.indexOf(after);
      if (siblingIndex < 0)
        logger.warn(this + ": ignoring invalid after: issue " + after);
      else {
        // Maps after to its ancestor at the insertion depth. For example, inserting under P at
        // depth 0 with after = grandchild G (depth 2) of child C resolves to C.
        siblingIndex = getPathIndexAtDepth(siblingIndex, insertAtDepth);
        if (siblingIndex < 0)
          logger.warn(this + ": ignoring invalid after: issue " + after + " not at the right level");
        else if (parentIndex != getParentIndex(siblingIndex))
          logger.warn(this + ": ignoring invalid after: issue " + after + " not under parent " + under);
        else
          insertAtIndex = getSubtreeEnd(siblingIndex);
      }
    }

    // insert
    LongList issues = forest.myIssues;
    IntList depths = forest.myDepths;
    myIssues.insertAll(insertAtIndex, issues);
    myDepths.insertAll(insertAtIndex, depths);
    // Inserted depths are relative to the inserted roots, so they are shifted. For example, depths
    // 0,1 placed under a parent at depth 2 become 3,4.
    if (insertAtDepth != 0) {
      for (int i = insertAtIndex + issues.size() - 1; i >= insertAtIndex; i--)
        myDepths.set(i, myDepths.get(i) + insertAtDepth);
    }

    assert checkInvariants();
  }

  /**
   * Returns -1 for under <= 0, meaning top level, or the index of under, or throws if under is
   * absent.
   */
  private int getUnderIndex(long under) {
    int parentIndex;
    if (under <= 0)
      parentIndex = -1;
    else {
      parentIndex = myIssues.indexOf(under);
      if (parentIndex < 0)
        throw new StructureException(StructureError.ISSUE_MISSING_FROM_STRUCTURE, null, under,
          "cannot find under " + under + " in " + this);
    }
    return parentIndex;
  }

  /**
   * Returns the removed issue and its descendants, rebased to depth 0, or null if the issue is
   * absent.
   */
  public Forest removeSubtree(long issue) {
    assert checkInvariants();
    int issueIndex = myIssues.indexOf(issue);
    if (issueIndex < 0)
      return null;
    return removeSubtreeAtIndex(issueIndex);
  }

  private Forest removeSubtreeAtIndex(int index) {
    assert checkInvariants();
    checkModification();
    // Exclusive end, so the removed range is the issue plus its descendants.
    int lastIndex = getSubtreeEnd(index);
    Forest r = copySubtree0(index, lastIndex);
    myIssues.removeRange(index, lastIndex);
    myDepths.removeRange(index, lastIndex);
    assert checkInvariants();
    return r;
  }

  /**
   * The range [from,to) must be a single subtree. Depths are rebased so its first entry becomes a
   * root: 2,3,3 becomes 0,1,1. A later entry at or above the first entry's depth throws. No check
   * is done when the first depth is already 0.
   */
  private Forest copySubtree0(int from, int to) {
    LongArray newIssues = new LongArray(myIssues.subList(from, to));
    IntArray newDepths = new IntArray(myDepths.subList(from, to));
    int issueDepth = newDepths.get(0);
    if (issueDepth > 0) {
      for (int i = 0; i < newDepths.size(); i++) {
        int d = newDepths.get(i) - issueDepth;
        if (d < 0 || d == 0 && i > 0)
          throw new IllegalStateException("bad depth " + d + " @ " + i);
        newDepths.set(i, d);
      }
    }
    return new Forest(newIssues, newDepths, true);
  }

  /**
   * Non-destructive; returns null when rootIssue is absent.
   */
  public Forest copySubtree(long rootIssue) {
    assert checkInvariants();
    int issueIndex = myIssues.indexOf(rootIssue);
    if (issueIndex < 0)
      return null;
    int lastIndex = getSubtreeEnd(issueIndex);
    return copySubtree0(issueIndex, lastIndex);
  }

  /**
   * Exclusive end of the subtree at index: the first later position whose depth is not greater.
   * For depths 0,1,2,1,0 at index 1, the result is 3. A negative index gives 0.
   */
  public int getSubtreeEnd(int index) {
    if (index < 0)
      return 0;
    int size = myDepths.size();
    if (index > size)
      return size;
    int d = myDepths.get(index);
    int r;
    for (r = index + 1; r < size && myDepths.get(r) > d; r++);
    return r;
  }

  /**
   * Returns the backing list itself, not a copy, so it reflects later edits.
   */
  public LongList getIssues() {
    return myIssues;
  }

  public IntList getDepths() {
    return myDepths;
  }

  public long getIssue(int index) {
    return myIssues.get(index);
  }

  public int getDepth(int index) {
    return myDepths.get(index);
  }

  /**
   * Returns null when the issue is absent or is a root.
   */
  public Long getParent(Long issueId) {
    int index = myIssues.indexOf(issueId);
    if (index < 0)
      return null;
    int pi = getParentIndex(index);
    return pi < 0 ? null : myIssues.get(pi);
  }

  /**
   * The parent is the nearest earlier entry one level shallower. For depths 0,1,2,2, index 3 gives
   * 1.
   */
  public int getParentIndex(int index) {
    int depth = myDepths.get(index);
    if (depth == 0)
      return -1;
    for (int i = index - 1; i >= 0; i--) {
      if (myDepths.get(i) == depth - 1)
        return i;
    }
    assert false : index + " " + this;
    return -1;
  }

  /**
   * Returns the ancestor-or-self of index at the given depth: the nearest entry at or before it
   * with that depth. Returns -1 if depth is negative or deeper than the node. For depths 0,1,2,
   * index 2 at depth 0 gives 0.
   */
  public int getPathIndexAtDepth(int index, int depth) {
    if (depth < 0)
      return -1;
    if (myDepths.get(index) < depth)
      return -1;
    for (int i = index; i >= 0; i--) {
      if (myDepths.get(i) == depth)
        return i;
    }
    assert false : index + " " + this;
    return -1;
  }

  /**
   * Deeper entries are skipped as the sibling's descendants. A shallower entry is the parent,
   * meaning the issue is a first child and the result is null.
   */
  public Long getPreviousSibling(long issue) {
    int index = myIssues.indexOf(issue);
    if (index < 0)
      return null;
    int depth = myDepths.get(index);
    for (int i = index - 1; i >= 0; i--) {
      int d = myDepths.get(i);
      if (d < depth)
        return null;
      if (d == depth)
        return myIssues.get(i);
    }
    return null;
  }

  public LongArray getChildren(long issue) {
    return getChildrenAtIndex(myIssues.indexOf(issue));
  }

  /**
   * Returns null for a negative index, such as an absent issue via getChildren, and an empty array
   * for a leaf.
   */
  public LongArray getChildrenAtIndex(int index) {
    if (index < 0)
      return null;
    LongArray children = new LongArray();
    int depth = myDepths.get(index);
    for (int i = index + 1; i < myDepths.size(); i++) {
      int d = myDepths.get(i);
      if (d <= depth)
        break;
      if (d == depth + 1)
        children.add(myIssues.get(i));
    }
    return children;
  }

  public LongArray getRoots() {
    LongArray r = new LongArray();
    int size = myDepths.size();
    for (int i = 0; i < size; i++) {
      if (myDepths.get(i) == 0)
        r.add(myIssues.get(i));
    }
    return r;
  }

  /**
   * Rejected issues are dropped and their children take their place. With A:0, B:1, C:2 and B
   * rejected, the result is A:0, C:1. Returns this forest itself, not a copy, when the filter is
   * null or every issue passes.
   */
  public Forest filter(La<Long, ?> filter) {
    if (filter == null)
      return this;
    int firstFiltered;
    // Everything before the first rejection is already known to pass, so later checks skip calling
    // the filter there.
    for (firstFiltered = 0; firstFiltered < myIssues.size(); firstFiltered++) {
      if (!filter.accepts(myIssues.get(firstFiltered)))
        break;
    }
    int size = myIssues.size();
    if (firstFiltered == size)
      return this;
    LongArray issues = new LongArray(size);
    IntArray depths = new IntArray(size);
    for (int i = 0; i < size;) {
      i = buildFilteredSubtree(issues, depths, i, 0, firstFiltered, filter);
    }
    return new Forest(issues, depths, true);
  }

  /**
   * Copies the single subtree at index to targetDepth, with delta shifting kept depths. A rejected
   * node's children are built at the rejected node's own target depth. Returns the index past the
   * subtree.
   */
  private int buildFilteredSubtree(WritableLongList issues, WritableIntList depths, int index, int targetDepth, int firstFiltered, La<Long, ?> filter) {
    int size = myIssues.size();
    if (index >= size)
      return index;
    int rootDepth = myDepths.get(index);
    int delta = targetDepth - rootDepth;
    int i;
    for (i = index; i < size; ) {
      long issue = myIssues.get(i);
      int depth = myDepths.get(i);
      if (depth < rootDepth || depth == rootDepth && i > index)
        return i;
      // Index firstFiltered is known rejected, so the filter runs at most once per issue.
      boolean accepted = i < firstFiltered || i > firstFiltered && filter.accepts(issue);
      i++;
      if (accepted) {
        issues.add(issue);
        depths.add(depth + delta);
      } else {
        for (; i < size; ) {
          long nextDepth = myDepths.get(i);
          if (nextDepth <= depth)
            break;
          assert nextDepth == depth + 1 : i + " " + depth + " " + nextDepth;
          i = buildFilteredSubtree(issues, depths, i, depth + delta, firstFiltered, filter);
        }
      }
    }
    return i;
  }

  /**
   * keeps accepted issues together with their ancestors, dropping the rest
   */
  public Forest filterSoft(La<Long, ?> filter) {
    if (filter == null)
      return this;
    int size = myIssues.size();
    // Finds the last rejected index. The trailing run after it is all accepted and is kept as is.
    int lastFiltered = size - 1;
    for (; lastFiltered >= 0; lastFiltered--) {
      long check = myIssues.get(lastFiltered);
      if (!filter.accepts(check))
        break;
    }
    if (lastFiltered < 0)
      return this;
    LongArray revIssues = new LongArray();
    IntArray revDepth = new IntArray();
    int lastDepth = 0;
    if (lastFiltered < size - 1) {
      // there were some issues to keep at the end
      revIssues.addAll(myIssues.subList(lastFiltered + 1, size));
      revDepth.addAll(myDepths.subList(lastFiltered + 1, size));
      revIssues = Util.reverse(revIssues);
      revDepth = Util.reverse(revDepth);
      // The earliest trailing entry sets the depth from which its ancestors are recognised.
      lastDepth = revDepth.get(revDepth.size() - 1);
    }
    for (int i = lastFiltered; i >= 0; i--) {
      int depth = myDepths.get(i);
      long issue = myIssues.get(i);
      // lastFiltered itself is known rejected, so it can pass only as an ancestor.
      boolean passes = depth < lastDepth || i < lastFiltered && filter.accepts(issue);
      if (passes) {
        revIssues.add(issue);
        revDepth.add(depth);
        lastDepth = depth;
      }
    }
    assert lastDepth == 0;
    // Entries were collected back to front, so reversing restores preorder.
    revIssues = Util.reverse(revIssues);
    revDepth = Util.reverse(revDepth);
    return new Forest(revIssues, revDepth, true);
  }

  /**
   * Returns this for chaining.
   */
  public Forest makeImmutable() {
    myImmutable = true;
    return this;
  }

  private void checkModification() {
    if (myImmutable)
      throw new UnsupportedOperationException();
  }

  public static Forest fromStored(StoredForest forest) {
    return forest == null ? null : forest.getForest();
  }

  public int size() {
    return myIssues.size();
  }

  /**
   * Goes through the constructor that wraps both lists in new arrays. The result starts mutable
   * even if this forest is immutable.
   */
  public Forest copy() {
    return new Forest(myIssues, myDepths);
  }

  /**
   * Keeps the root's subtree plus its bare ancestor chain, with depths unchanged. For A:0, B:1,
   * C:2, D:1 and root C, the result is A:0, B:1, C:2. An absent root gives an empty forest.
   */
  public Forest copyFilteredForRoot(long rootIssue) {
    assert checkInvariants();
    int from = myIssues.indexOf(rootIssue);
    if (from < 0)
      return new Forest();
    int to = getSubtreeEnd(from);
    LongArray newIssues = new LongArray(myIssues.subList(from, to));
    IntArray newDepths = new IntArray(myDepths.subList(from, to));
    // Each ancestor is inserted at the front, so the result starts at the top root.
    for (int i = getParentIndex(from); i >= 0; i = getParentIndex(i)) {
      newIssues.insert(0, myIssues.get(i));
      newDepths.insert(0, myDepths.get(i));
    }
    return new Forest(newIssues, newDepths, true);
  }

  /**
   * Returns false if the issue is absent; an invalid under still throws.
   */
  public boolean moveSubtree(long issue, long under, long after) throws StructureException {
    assert checkInvariants();
    int idx = indexOf(issue);
    if (idx < 0)
      return false;
    moveSubtreeAtIndex(idx, under, after, issue);
    return true;
  }

  /**
   * Removes the subtree, then reinserts it, so an after inside the moved subtree is no longer
   * found and is ignored with a warning.
   */
  private void moveSubtreeAtIndex(int index, long under, long after, long issue) {
    assert checkInvariants();
    checkModification();
    int parentIndex = getUnderIndex(under);
    if (parentIndex >= 0) {
      // see whether the target is under our subtree
      int underParentIndex = getPathIndexAtDepth(parentIndex, myDepths.get(index));
      if (underParentIndex == index)
        throw new StructureException(StructureError.INVALID_MOVE, null, under,
          this + ": cannot move " + issue + " (index " + index + ") under " + under);
    }
    Forest forest = removeSubtreeAtIndex(index);
    assert forest != null;
    addForestMutuallyExclusive(forest, under, after);
    assert checkInvariants();
  }

  public int indexOf(long issue) {
    return myIssues.indexOf(issue);
  }

  public boolean isEmpty() {
    return myIssues.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    Forest forest = (Forest) o;

    // Compares only the two lists; the immutability flag is ignored.
    if (!myDepths.equals(forest.myDepths))
      return false;
    if (!myIssues.equals(forest.myIssues))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myIssues.hashCode();
    result = 31 * result + myDepths.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return toStringLimited(20);
  }

  public String toFullString() {
    return toStringLimited(Integer.MAX_VALUE);
  }

  /**
   * Produces output like forest(ro,5:0,7:1 ... [30]), with id:depth pairs, ro for immutable, and
   * the total size once truncated.
   */
  private String toStringLimited(int maxElements) {
    StringBuilder r = new StringBuilder("forest(");
    String prefix = "";
    if (myImmutable) {
      r.append("ro");
      prefix = ",";
    }
    int size = myIssues.size();
    int len = Math.min(maxElements, size);
    for (int i = 0; i < len; i++) {
      r.append(prefix).append(myIssues.get(i)).append(':').append(myDepths.get(i));
      prefix = ",";
    }
    if (len < size)
      r.append(" ... [").append(size).append(']');
    r.append(')');
    return r.toString();
  }

  /**
   * super.clone copies every field, immutability included, and the lists are then replaced with
   * new arrays built from them.
   */
  @Override
  public Forest clone() {
    try {
      Forest copy = (Forest) super.clone();
      copy.myIssues = new LongArray(copy.myIssues);
      copy.myDepths = new IntArray(copy.myDepths);
      return copy;
    } catch (CloneNotSupportedException e) {
      // Cannot happen, because the class implements Cloneable.
      throw new AssertionError(e);
    }
  }

  /**
   * A parent of 0 asks for the last root.
   */
  public long getLastChild(long parent) {
    int index = parent == 0 ? -1 : indexOf(parent);
    return getLastChildByIndex(index);
  }

  /**
   * Scans the parent's subtree and keeps the last entry one level deeper. For depths 0,1,2,1,0
   * with parent index 0, that entry is index 3. Returns 0 if there are no children.
   */
  public long getLastChildByIndex(int parentIndex) {
    int size = myDepths.size();
    if (parentIndex >= size)
      return 0;
    int depth = parentIndex < 0 ? 0 : myDepths.get(parentIndex) + 1;
    int index = -1;
    for (int i = parentIndex < 0 ? 0 : parentIndex + 1; i < size; i++) {
      int d = myDepths.get(i);
      if (d < depth)
        break;
      if (d == depth)
        index = i;
    }
    return index < 0 ? 0 : myIssues.get(index);
  }

  /**
   * Visits all parents and children in such an order that:
   *
   *  * Every parent is visited after all its subtree is visited.
   *  * Children get coherent list, not interleaved with other containers.
   */
  public void visitParentChildrenUpwards(ForestParentChildrenVisitor visitor) {
    // Each pass handles one root subtree from the end and returns that root's index, which is the
    // end for the previous root. -1 stops the loop.
    int index = size();
    if (index == 0)
      return;
    List<LongArray> containerStack = new ArrayList<>();
    while (index > 0) {
      index = visitUpwards0(index, 0, visitor, containerStack);
    }
  }

  /**
   * visits sequence (up to endIndex) as of roots starting from targetDepth
   * @param containerStack per-depth children buffers, reused between calls to avoid allocations
   * @return index of the visited parent, or -1 if the visitor asked to stop
   */
  private int visitUpwards0(int endIndex, int targetDepth, ForestParentChildrenVisitor visitor, List<LongArray> containerStack) {
    if (endIndex <= 0)
      return endIndex;
    int depth = myDepths.get(endIndex - 1);
    assert depth >= targetDepth : depth + " " + targetDepth;
    if (depth == targetDepth) {
      // just one issue, no children
      boolean proceed = visitor.visit(this, myIssues.get(endIndex - 1), LongList.EMPTY);
      return proceed ? endIndex - 1 : -1;
    }

    // Keeps one buffer per depth, so recursion at depth+1 never overwrites the list this level is
    // still filling.
    while (containerStack.size() <= targetDepth) {
      containerStack.add(new LongArray());
    }
    LongArray children = containerStack.get(targetDepth);
    children.clear();

    int index = endIndex;
    while (index > 0 && myDepths.get(index - 1) > targetDepth) {
      index = visitUpwards0(index, targetDepth + 1, visitor, containerStack);
      if (index < 0)
        return index;
      // After the recursive call, index points at the child root just visited.
      children.add(myIssues.get(index));
    }
    assert index > 0 && myDepths.get(index - 1) == targetDepth : index + " " + this;

    // here we are right after the parent
    index--;
    long parent = myIssues.get(index);


    // Children were gathered last-first, so reversing gives forward order.
    children = Util.reverse(children);
    boolean proceed = visitor.visit(this, parent, children);
    return proceed ? index : -1;
  }

  /**
   * Returns ids from the top root down to the issue, or an empty array if it is absent.
   */
  public LongArray getPath(long issue) {
    LongArray r = new LongArray();
    for (int i = indexOf(issue); i >= 0; i = getParentIndex(i))
      r.insert(0, myIssues.get(i));
    return r;
  }
}
