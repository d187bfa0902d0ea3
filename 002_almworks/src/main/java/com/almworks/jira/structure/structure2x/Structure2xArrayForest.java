/*
 * Holds a forest of issue ids as two parallel lists, issues and depths, in depth-first pre-order.
 * A node's subtree is therefore the run of following entries deeper than it, and its parent is the
 * nearest earlier entry one level up. Every query (parent, siblings, children, path, subtree end)
 * scans these lists from an index instead of keeping links. Edits funnel through
 * removeSubtreeAtIndex and addForestMutuallyExclusive: a move is a removal followed by a
 * reinsertion located again by issue id, and a merge moves or inserts each incoming node in turn.
 * The filters and filterForIssue build new forests, and foldUpwards walks the lists from the end
 * with the inner FoldControl cursor so each parent is visited after its children.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree implementation backed by parallel arrays of issues and depths.
 */

@Deprecated
public class Structure2xArrayForest implements Structure2xForest {
  /**
   * Used only to report "after" values that an insertion ignores.
   */
  private static final Logger logger = LoggerFactory.getLogger(Structure2xArrayForest.class);

  /**
   * Issue ids in pre-order; getDiagnostics requires each id to be positive and to appear once.
   */
  private WritableLongList myIssues;
  /**
   * Depth of the issue at the same index: the first entry is 0 and each entry is at most one
   * deeper than the entry before it.
   */
  private WritableIntList myDepths;
  /**
   * Set only by makeImmutable and read by checkModification and toStringLimited; clone keeps it,
   * copy does not.
   */
  private boolean myImmutable;

  public Structure2xArrayForest() {
    this(new LongArray(), new IntArray(), true);
  }

  /**
   * A single root at depth 0.
   */
  public Structure2xArrayForest(long issue) {
    this(LongArray.create(issue), IntArray.create(0), true);
  }

  /**
   * With reuseLists the given lists become the backing storage, so later changes to them change
   * this forest.
   */
  public Structure2xArrayForest(WritableLongList issues, WritableIntList depths, boolean reuseLists) {
    set(issues, depths, reuseLists);
  }

  public Structure2xArrayForest(LongList issues, IntList depths) {
    this(new LongArray(issues), new IntArray(depths), true);
  }

  @Override
  public final Structure2xForest set(WritableLongList issues, WritableIntList depths, boolean reuseLists) {
    // Reused lists are stored as they are, so the caller and this forest hold the same list
    // objects.
    myIssues = reuseLists ? issues : new LongArray(issues);
    myDepths = reuseLists ? depths : new IntArray(depths);
    // The check runs only when assertions are enabled; checkInvariants always returns true and
    // fails through its own inner assert.
    assert checkInvariants();
    return this;
  }

  @Override
  public Structure2xForest set(LongList issues, IntList depths) {
    return set(new LongArray(issues), new IntArray(depths), true);
  }

  boolean checkInvariants() {
    return checkInvariants(this);
  }

  /**
   * Returns true so the call can sit inside an assert; the real failure is the inner assert, which
   * carries the diagnostic text.
   */
  static boolean checkInvariants(Structure2xForest f) {
    String problem = getDiagnostics(f);
    assert problem == null : problem;
    return true;
  }

  public String getDiagnostics() {
    return getDiagnostics(this);
  }

  /**
   * Returns null when the lists form a valid forest, otherwise a message for the first problem
   * found. Example: depths [0,2] fail at index 1 with "bad depth change" because 2 exceeds the
   * previous depth 0 plus 1.
   */
  public static String getDiagnostics(Structure2xForest f) {
    LongList issues = f.getIssues();
    IntList depths = f.getDepths();
    int size = issues.size();
    if (size != depths.size()) return "array size mismatch";
    if (size == 0) return null;
    if (depths.get(0) != 0) return "root not at 0 depth";
    Map<Long, Integer> issueMap = new HashMap<Long, Integer>();
    // Starting at -1 makes the +1 rule allow exactly depth 0 for the first entry.
    int depth = -1;
    for (int i = 0; i < size; i++) {
      long issue = issues.get(i);
      if (issue <= 0)
        return "bad issue @" + i + " " + issue + " " + f;
      Integer prev = issueMap.put(issue, i);
      if (prev != null)
        return "duplicate issue @" + i + " " + issue + " " + f;
      int d = depths.get(i);
      if (d < 0)
        return "bad depth @" + i + " " + d + " " + issue + " " + f;
      if (d > depth + 1)
        return "bad depth change @" + i + " " + depth + " " + d + " " + issue + " " + f;
      depth = d;
    }
    return null;
  }

  /**
   * Returns {@code true} if this forest contains a node with the supplied key
   *
   * @return true if this forest contains a node with the supplied key
   */
  @Override
  public boolean containsIssue(long key) {
    // Linear scan of the issue list.
    return myIssues.contains(key);
  }

  @Override
  public void mergeForest(Structure2xForest forest, long under, long after) throws StructureException {
    mergeForest(forest, under, after, null);
  }

  @Override
  public void mergeForest(Structure2xForest forest, long under, long after, @Nullable Structure2xForestChangeEventHandler eventHandler) throws StructureException {
    // Returns before checkModification, so an empty merge does not throw even on an immutable
    // forest.
    if (forest == null || forest.isEmpty())
      return; // nothing to do
    assert checkInvariants();
    assert Structure2xArrayForest.checkInvariants(forest);
    checkModification();
    // With no shared ids, the whole incoming forest is spliced in with one insertion and nothing
    // is moved.
    if (isMutuallyExclusiveWith(forest)) {
      addForestMutuallyExclusive(forest, under, after, eventHandler);
      return;
    }
    // check up-way to parent for cycles with saving indices
    if (under > 0) {
      int parentIndex = myIssues.indexOf(under);
      for (int p = parentIndex; p >= 0; p = getParentIndex(p)) {
        long pathIssue = myIssues.get(p);
        if (forest.containsIssue(pathIssue)) {
          throw new Structure2xForestMergeStructureException(under, pathIssue, forest, this);
        }
      }
    }
    int size = forest.size();
    // Each call handles one root subtree of the incoming forest and returns the index of the next
    // root; each later root is placed after the previous one, so the incoming roots keep their
    // order.
    for (int i = 0; i < size;) {
      long nextAfter = forest.getIssues().get(i);
      i = mergeSubforest(forest, i, under, after, eventHandler);
      after = nextAfter;
    }
    assert checkInvariants();
  }

  @Override
  public boolean addIssue(long issue, long under, long after) throws StructureException {
    if (issue == 0)
      return false;
    // An issue already present is moved together with its whole subtree; a new issue is inserted
    // as a leaf.
    int idx = indexOf(issue);
    if (idx >= 0) {
      moveSubtreeAtIndex(idx, under, after, issue, null);
      return true;
    }
    addForestMutuallyExclusive(new Structure2xArrayForest(issue), under, after, null);
    return true;
  }

  /**
   * Sorts the ids of the smaller forest and binary-searches each id of the larger one. A forest
   * with no entries counts as exclusive.
   */
  private boolean isMutuallyExclusiveWith(Structure2xForest forest) {
    if (size() == 0 || forest.size() == 0)
      return true;
    boolean sw = forest.size() < size();
    LongList sortIssues = sw ? forest.getIssues() : getIssues();
    LongList checkIssues = sw ? getIssues() : forest.getIssues();
    LongSetBuilder builder = new LongSetBuilder();
    builder.addAll(sortIssues);
    LongList sorted = builder.toList();
    int size = checkIssues.size();
    for (int i = 0; i < size; i++) {
      long issue = checkIssues.get(i);
      if (sorted.binarySearch(issue) >= 0)
        return false;
    }
    return true;
  }

  /**
   * Places the incoming node at index under under/after, then places its children recursively
   * under it: the first child with after 0, so it becomes the first child, and each next child
   * after the previous one. An issue already here moves with its existing subtree, so its existing
   * children that the incoming forest does not place elsewhere end up after the incoming ones.
   * Returns the index past this node's subtree in the incoming forest.
   */
  private int mergeSubforest(Structure2xForest forest, int index, long under, long after, Structure2xForestChangeEventHandler eventHandler) throws StructureException {
    LongList issues = forest.getIssues();
    long issue = issues.get(index);
    int thisIndex = indexOf(issue);
    if (thisIndex >= 0)
      moveSubtreeAtIndex(thisIndex, under, after, issue, eventHandler);
    else
      addForestMutuallyExclusive(new Structure2xArrayForest(issue), under, after, eventHandler);
    IntList depths = forest.getDepths();
    int depth = depths.get(index);
    int size = forest.size();
    long subAfter = 0;
    // Stops at the first entry that is not deeper, which is the node's next sibling or a shallower
    // node.
    for (index++; index < size && depths.get(index) > depth;) {
      long nextSubAfter = issues.get(index);
      index = mergeSubforest(forest, index, issue, subAfter, eventHandler);
      subAfter = nextSubAfter;
    }
    return index;
  }

  /**
   * Inserts forest, which must share no ids with this one, as children of under (at the top level
   * when under <= 0) following the sibling after. Returns the index of its first node, or -1 when
   * forest is empty.
   */
  private int addForestMutuallyExclusive(Structure2xForest forest, long under, long after, Structure2xForestChangeEventHandler eventHandler) throws StructureException {
    if (forest == null || forest.isEmpty())
      return -1;
    assert checkInvariants();
    assert Structure2xArrayForest.checkInvariants(forest);
    checkModification();
    int parentIndex = getUnderIndex(under);
    // With no parent, depth -1 makes the inserted roots land at depth 0 and index 0.
    int parentDepth = parentIndex < 0 ? -1 : myDepths.get(parentIndex);
    int insertAtIndex = parentIndex + 1;
    int insertAtDepth = parentDepth + 1;
    // without a valid "after", the forest is inserted as the first child of the "under" item
    if (after > 0) {
      int siblingIndex = myIssues.indexOf(after);
      if (siblingIndex < 0) {
        logger.info(this + ": ignoring invalid after: " + StructureUtil.getDebugIssueString(after));
      } else {
        // Lifts after to its ancestor at the insertion depth, so naming a descendant of a sibling
        // places the forest after that sibling's whole subtree. Example: with P:0, S:1, T:2, U:1,
        // under P and after T resolve to S and insert at index 3.
        siblingIndex = getPathIndexAtDepth(siblingIndex, insertAtDepth);
        if (siblingIndex < 0) {
          logger.info(this + ": ignoring invalid after: " + StructureUtil.getDebugIssueString(after) + " not at the right level");
        } else if (parentIndex != getParentIndex(siblingIndex)) {
          logger.info(this + ": ignoring invalid after: " + StructureUtil.getDebugIssueString(after) + " not under parent " + StructureUtil.getDebugIssueString(under));
        } else {
          insertAtIndex = getSubtreeEnd(siblingIndex);
        }
      }
    }
    LongList issues = forest.getIssues();
    IntList depths = forest.getDepths();
    myIssues.insertAll(insertAtIndex, issues);
    myDepths.insertAll(insertAtIndex, depths);
    // Incoming depths start at 0, so each inserted entry is shifted by the insertion depth; at the
    // top level no shift is needed.
    if (insertAtDepth != 0) {
      for (int i = insertAtIndex + issues.size() - 1; i >= insertAtIndex; i--) {
        myDepths.set(i, myDepths.get(i) + insertAtDepth);
      }
    }
    if (eventHandler != null) {
      // The handler sees the half-open range of the new entries after they are in place.
      eventHandler.afterForestInserted(this, insertAtIndex, insertAtIndex + issues.size(), forest);
    }
    assert checkInvariants();
    return insertAtIndex;
  }

  /**
   * Returns -1, meaning the top level, for any non-positive under; a positive under missing from
   * this forest throws.
   */
  private int getUnderIndex(long under) throws StructureException {
    int parentIndex;
    if (under <= 0) {
      parentIndex = -1;
    } else {
      parentIndex = myIssues.indexOf(under);
      if (parentIndex < 0)
        throw StructureErrors.INVALID_FOREST_OPERATION.forRow(under).withMessage("cannot find under " + under + " in " + this);
    }
    return parentIndex;
  }

  @Override
  @NotNull
  public Structure2xForest removeSubtree(long issue, Structure2xForestChangeEventHandler eventHandler) {
    assert checkInvariants();
    int issueIndex = myIssues.indexOf(issue);
    // An absent issue yields a new empty forest and leaves this one untouched.
    if (issueIndex < 0)
      return new Structure2xArrayForest();
    return removeSubtreeAtIndex(issueIndex, eventHandler);
  }

  @Override
  @NotNull
  public Structure2xForest removeSubtreeAtIndex(int index, @Nullable Structure2xForestChangeEventHandler eventHandler) {
    assert checkInvariants();
    checkModification();
    int lastIndex = getSubtreeEnd(index);
    // The copy is made before removal, so both the handler and the caller get the removed nodes
    // with their depths rebased to 0.
    Structure2xForest r = copySubtree0(index, lastIndex);
    if (eventHandler != null)
      eventHandler.beforeSubtreeRemoved(this, index, lastIndex, r);
    myIssues.removeRange(index, lastIndex);
    myDepths.removeRange(index, lastIndex);
    assert checkInvariants();
    return r;
  }

  @NotNull
  private Structure2xForest copySubtree0(int from, int to) {
    LongArray newIssues = new LongArray(myIssues.subList(from, to));
    IntArray newDepths = new IntArray(myDepths.subList(from, to));
    int issueDepth = newDepths.get(0);
    if (issueDepth > 0)
      for (int i = 0; i < newDepths.size(); i++) {
        int d = newDepths.get(i) - issueDepth;
        if (d < 0 || (d == 0 && i > 0))
          throw new IllegalStateException("bad depth " + d + " @ " + i);
        newDepths.set(i, d);
      }
    return new Structure2xArrayForest(newIssues, newDepths, true);
  }

  @Override
  @NotNull
  public Structure2xForest copySubtree(long issue) {
    assert checkInvariants();
    // An absent issue gives index -1 and therefore an empty forest.
    return copySubtreeAtIndex(indexOf(issue));
  }

  @Override
  @NotNull
  public Structure2xForest copySubtreeAtIndex(int index) {
    assert checkInvariants();
    if (index < 0)
      return new Structure2xArrayForest();
    int lastIndex = getSubtreeEnd(index);
    return copySubtree0(index, lastIndex);
  }

  @Override
  public int getSubtreeEnd(int index) {
    if (index < 0)
      return 0;
    int size = myDepths.size();
    if (index > size)
      return size;
    int d = myDepths.get(index);
    int r = index + 1;
    for (; r < size && myDepths.get(r) > d; r++);
    return r;
  }

  @Override
  @NotNull
  public LongList getIssues() {
    // Returns the backing list itself, so it reflects later edits to this forest.
    return myIssues;
  }

  @Override
  @NotNull
  public IntList getDepths() {
    return myDepths;
  }

  @Override
  public long getIssue(int index) {
    return myIssues.get(index);
  }

  @Override
  public int getDepth(int index) {
    return myDepths.get(index);
  }

  @Override
  public long getParent(long issue) {
    if (issue == 0)
      return 0;
    int index = myIssues.indexOf(issue);
    if (index < 0)
      return 0;
    int pi = getParentIndex(index);
    return pi < 0 ? 0 : myIssues.get(pi);
  }

  /**
   * Scans back to the nearest entry one level shallower, which pre-order guarantees is the parent.
   * Roots and negative indexes give -1.
   */
  @Override
  public int getParentIndex(int index) {
    if (index < 0)
      return -1;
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

  @Override
  public int getPathIndexAtDepth(int index, int depth) {
    if (index < 0)
      return -1;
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

  @Override
  public long getPrecedingSibling(long issue) {
    if (issue == 0)
      return 0;
    int index = myIssues.indexOf(issue);
    if (index < 0)
      return 0;
    index = getPrecedingSiblingIndex(index);
    return index < 0 ? 0 : myIssues.get(index);
  }

  @Override
  public int getPrecedingSiblingIndex(int index) {
    if (index <= 0)
      return -1;
    int depth = myDepths.get(index);
    for (int i = index - 1; i >= 0; i--) {
      int d = myDepths.get(i);
      if (d < depth)
        return -1;
      if (d == depth)
        return i;
    }
    assert false : index + " " + this;
    return -1;
  }

  @Override
  public long getPrecedingSiblingForIndex(int index) {
    index = getPrecedingSiblingIndex(index);
    return index >= 0 ? getIssue(index) : 0;
  }

  @Override
  @NotNull
  public LongArray getPrecedingSiblings(long issue) {
    return getPrecedingSiblingsForIndex(indexOf(issue));
  }

  @Override
  @NotNull
  public LongArray getPrecedingSiblingsForIndex(int index) {
    // Collects the earlier siblings nearest first, then reverses them so the result is in forest
    // order.
    LongArray result = new LongArray();
    if (index <= 0)
      return result;
    int depth = myDepths.get(index);
    for (int i = index - 1; i >= 0; i--) {
      int d = myDepths.get(i);
      if (d < depth)
        break;
      if (d == depth)
        result.add(myIssues.get(i));
    }
    result.reverse();
    return result;
  }

  @Override
  @NotNull
  public LongArray getChildren(long issue) {
    return getChildrenAtIndex(indexOf(issue));
  }

  @Override
  @NotNull
  public LongArray getChildrenAtIndex(int index) {
    LongArray children = new LongArray();
    if (index < 0)
      return children;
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

  @Override
  @NotNull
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
   * Builds a new forest from this forest, excluding nodes not accepted by the supplied filter
   *
   * @param hidingProvider accepts the nodes that are kept
   * @return a forest with all accepted nodes; children of excluded nodes take the place of their excluded parent
   */
  @NotNull
  @Override
  public Structure2xForest filter(La<Long, ?> hidingProvider) {
    if (hidingProvider == null)
      return this;
    int firstFiltered = 0;
    int size = myIssues.size();
    // Entries before firstFiltered are known to be accepted and the entry at firstFiltered is
    // known to be rejected, so buildFilteredSubtree does not ask the filter about them again.
    while (firstFiltered < size && hidingProvider.accepts(myIssues.get(firstFiltered)))
      firstFiltered++;
    if (firstFiltered == size) {
      // nothing to filter
      return this;
    }
    LongArray issues = new LongArray(size);
    IntArray depths = new IntArray(size);
    // Each call consumes one top-level subtree.
    for (int i = 0; i < size;) {
      i = buildFilteredSubtree(issues, depths, i, 0, firstFiltered, hidingProvider);
    }
    return new Structure2xArrayForest(issues, depths, true);
  }

  /**
   * Appends the filtered form of the subtree rooted at index, with its root's level placed at
   * targetDepth, and returns the index past the subtree. Accepted entries are copied with their
   * depth shifted by delta. At a rejected entry, the inner loop hands each of its child subtrees
   * to a recursive call at the rejected entry's target depth, which consumes the rejected entry's
   * whole subtree.
   */
  private int buildFilteredSubtree(WritableLongList issues, WritableIntList depths, int index, int targetDepth,
      int firstFiltered, La<Long, ?> hidingProvider)
  {
    int size = myIssues.size();
    if (index >= size)
      return index;
    int rootDepth = myDepths.get(index);
    int delta = targetDepth - rootDepth;
    int i = index;
    for (; i < size;) {
      long issue = myIssues.get(i);
      int depth = myDepths.get(i);
      // Stops at an entry outside the subtree: one shallower than its root, or a later sibling of
      // the root.
      if (depth < rootDepth)
        break;
      if (depth == rootDepth && i > index)
        break;
      boolean accepted = i < firstFiltered || i > firstFiltered && hidingProvider.accepts(issue);
      i++;
      if (accepted) {
        issues.add(issue);
        depths.add(depth + delta);
      } else {
        for (; i < size; i = buildFilteredSubtree(issues, depths, i, depth + delta, firstFiltered, hidingProvider)) {
          long nextDepth = myDepths.get(i);
          if (nextDepth <= depth)
            break;
          assert nextDepth == depth + 1 : i + " " + depth + " " + nextDepth;
        }
      }
    }
    return i;
  }

  @NotNull
  @Override
  public Structure2xForest filterSoft(La<Long, ?> hidingProvider) {
    if (hidingProvider == null)
      return this;
    int size = myIssues.size();
    // Scans from the end to the last rejected entry; every entry after it is accepted and is
    // copied as it is.
    int lastFiltered = size - 1;
    while (lastFiltered >= 0 && hidingProvider.accepts(myIssues.get(lastFiltered)))
      lastFiltered--;
    if (lastFiltered < 0) {
      // nothing to filter
      return this;
    }
    LongArray revIssues = new LongArray();
    IntArray revDepth = new IntArray();
    // lastDepth is the depth of the earliest entry kept so far; scanning backwards, the next entry
    // shallower than it is that entry's parent.
    int lastDepth = 0;
    if (lastFiltered < size - 1) {
      revIssues.addAll(myIssues.subList(lastFiltered + 1, size));
      revDepth.addAll(myDepths.subList(lastFiltered + 1, size));
      revIssues.reverse();
      revDepth.reverse();
      // The list is reversed, so its last element is the entry at lastFiltered + 1.
      lastDepth = revDepth.get(revDepth.size() - 1);
    }
    for (int i = lastFiltered; i >= 0; i--) {
      int depth = myDepths.get(i);
      long issue = myIssues.get(i);
      // An entry passes if it is an ancestor of a kept entry or if the filter accepts it; the
      // entry at lastFiltered is known to be rejected and is not asked again.
      boolean passes = depth < lastDepth || (i < lastFiltered && hidingProvider.accepts(issue));
      if (passes) {
        revIssues.add(issue);
        revDepth.add(depth);
        lastDepth = depth;
      }
    }
    // Each kept entry pulls in its parent, so the chain of kept entries ends at a root.
    assert lastDepth == 0;
    revIssues.reverse();
    revDepth.reverse();
    // The result is built backwards and flipped once at the end, which avoids inserting at the
    // front.
    return new Structure2xArrayForest(revIssues, revDepth, true);

  }

  @Override
  @NotNull
  public Structure2xForest makeImmutable() {
    // Methods that call checkModification then throw UnsupportedOperationException; nothing here
    // clears the flag.
    myImmutable = true;
    return this;
  }

  private void checkModification() {
    if (myImmutable)
      throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    return myIssues.size();
  }

  @Override
  @NotNull
  public Structure2xForest copy() {
    // The result starts mutable whatever this forest's flag is, unlike clone, which keeps the
    // flag.
    return new Structure2xArrayForest(myIssues, myDepths);
  }

  /**
   * Takes a subtree of this {@code StructureForest} that corresponds to the supplied issue id, plus parent path from the root to this issue
   * @return a new forest that includes the subtree of the node with the supplied key, plus parent path from the root to this node.
   *         If the issue is not in this forest, returns an empty forest.
   * @param issue key to a node in this forest
   */
  @NotNull
  @Override
  public Structure2xForest filterForIssue(long issue) {
    assert checkInvariants();
    int from = indexOf(issue);
    if (from < 0)
      return new Structure2xArrayForest();
    int to = getSubtreeEnd(from);
    LongArray newIssues = new LongArray(myIssues.subList(from, to));
    IntArray newDepths = new IntArray(myDepths.subList(from, to));
    // prepend the parents up to the root
    for (int i = getParentIndex(from); i >= 0; i = getParentIndex(i)) {
      newIssues.insert(0, myIssues.get(i));
      newDepths.insert(0, myDepths.get(i));
    }
    return new Structure2xArrayForest(newIssues, newDepths, true);

  }

  @Override
  public boolean moveSubtree(long issue, long under, long after) throws StructureException {
    return moveSubtree(issue, under, after, null);
  }

  @Override
  public boolean moveSubtree(long issue, long under, long after, @Nullable Structure2xForestChangeEventHandler eventHandler) throws StructureException {
    assert checkInvariants();
    int idx = indexOf(issue);
    if (idx < 0)
      return false;
    moveSubtreeAtIndex(idx, under, after, issue, eventHandler);
    return true;
  }

  @Override
  public int moveSubtreeAtIndex(int index, long under, long after, @Nullable Structure2xForestChangeEventHandler eventHandler) throws StructureException {
    assert checkInvariants();
    if (index < 0)
      return -1;
    return moveSubtreeAtIndex(index, under, after, myIssues.get(index), eventHandler);
  }

  /**
   * Moves the subtree at index under under/after and returns its new index, or its old index when
   * it is already in place. The subtree is removed first and then reinserted by id lookup, so no
   * index computed before the removal is reused. An after inside the moved subtree is then not
   * found, and the subtree becomes the first child.
   */
  private int moveSubtreeAtIndex(int index, long under, long after, long issue, Structure2xForestChangeEventHandler eventHandler) throws StructureException {
    assert checkInvariants();
    checkModification();
    if (!needsMove(issue, index, under, after))
      return index;
    int parentIndex = getUnderIndex(under);
    if (parentIndex >= 0) {
      // If under's ancestor at the moved node's depth is the node itself, under lies inside the
      // moved subtree (or is the node), so the move is refused.
      int underParentIndex = getPathIndexAtDepth(parentIndex, myDepths.get(index));
      if (underParentIndex == index)
        throw StructureErrors.INVALID_FOREST_OPERATION.forRow(under).withMessage(this + ": cannot move " + issue + " (index " + index + ") under " + under);
    }
    // The removal fires beforeSubtreeRemoved and the reinsertion fires afterForestInserted on the
    // same handler.
    Structure2xForest forest = removeSubtreeAtIndex(index, eventHandler);
    assert forest != null;
    int newIndex = addForestMutuallyExclusive(forest, under, after, eventHandler);
    assert checkInvariants();
    assert newIndex >= 0;
    return newIndex;
  }

  /**
   * True unless the node already has parent under and preceding sibling after, where after 0 means
   * the first child. An after equal to the issue counts as in place only when the parent already
   * matches.
   */
  private boolean needsMove(long issue, int index, long under, long after) {
    int currUnderIndex = getParentIndex(index);
    long currUnder = currUnderIndex < 0 ? 0 : myIssues.get(currUnderIndex);
    if (currUnder != under)
      return true;
    if (after == issue)
      return false; // placing after itself keeps the position
    int currAfterIndex = getPrecedingSiblingIndex(index);
    long currAfter = currAfterIndex < 0 ? 0 : myIssues.get(currAfterIndex);
    if (currAfter != after)
      return true;
    return false;
  }

  @Override
  public int indexOf(long issue) {
    // Zero fails the positive-id rule, so it is answered without searching.
    return issue == 0 ? -1 : myIssues.indexOf(issue);
  }

  @Override
  public boolean isEmpty() {
    return myIssues.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the same runtime class and compares only the lists; the immutable flag plays no
    // part.
    if (o == null || getClass() != o.getClass()) return false;
    Structure2xForest arrayForest = (Structure2xForest) o;
    if (!myDepths.equals(arrayForest.getDepths())) return false;
    return myIssues.equals(arrayForest.getIssues());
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

  @Override
  @NotNull
  public String toFullString() {
    return toStringLimited(Integer.MAX_VALUE);
  }

  /**
   * Lists issue:depth pairs up to maxElements, with "ro" first when immutable, then the total size
   * if the list was cut short. Example: an immutable forest of 25 nodes prints 20 pairs followed
   * by " ... [25]".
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

  @Override
  public Structure2xArrayForest clone() {
    try {
      // super.clone copies the flag and the list references; the list fields are then replaced by
      // new arrays built from them.
      Structure2xArrayForest copy = (Structure2xArrayForest) super.clone();
      copy.myIssues = new LongArray(copy.myIssues);
      copy.myDepths = new IntArray(copy.myDepths);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Returns key of the last child of the supplied parent node
   */
  @Override
  public long getLastChild(long parent) {
    int parentIndex;
    if (parent == 0)
      parentIndex = -1;
    else {
      parentIndex = indexOf(parent);
      if (parentIndex < 0)
        return 0;
    }
    return getLastChildByIndex(parentIndex);
  }

  @Override
  public long getLastChildByIndex(int parentIndex) {
    int size = myDepths.size();
    if (parentIndex >= size)
      return 0;
    // A negative parentIndex scans from index 0 at depth 0. Otherwise the scan starts right after
    // the parent and stops when its subtree ends, keeping the last entry at child depth.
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
   * Visits every node in this forest exactly once, from the bottom up, passing each node its children,
   * and combines the results of the root subtrees.
   *
   * @param result closure that visits nodes and combines results
   * @return {@code null} if the forest is empty or the iteration was cancelled, otherwise the combined result of all roots.
   */
  @Override
  public <T, C> C foldUpwards(Structure2xForestParentChildrenClosure<T, C> result) {
    if (isEmpty())
      return null;
    FoldControl fold = new FoldControl();
    C carry = null;
    while (fold.getIndex() > 0) {
      T r = visitUpwards0(fold, 0, result);
      if (fold.isCancelled())
        return null;
      carry = result.combine(fold, r, carry);
    }
    return carry;
  }

  @Override
  public void visitParentChildrenUpwards(final Structure2xForestParentChildrenVisitor visitor) {
    // Adapts the visitor to a closure with no values; the visitor returning false cancels the
    // fold.
    foldUpwards(new Structure2xForestParentChildrenClosure<Void, Void>() {
      @Override
      public Void combine(@NotNull Structure2xForestFoldControl fold, Void value, @Nullable Void carry) {
        return null;
      }

      @Override
      public Void visitIssue(@NotNull Structure2xForestFoldControl fold, long row, @NotNull LongList children, @Nullable Void carry) {
        boolean proceed = visitor.visit(Structure2xArrayForest.this, row, children);
        if (!proceed)
          fold.cancel();
        return null;
      }
    });
  }

  /**
   * Visits the subtree whose last entry lies just before the cursor, with its root at targetDepth,
   * and returns the closure's value for that root. Child subtrees are visited last to first; after
   * each one the cursor sits on that child, whose id is recorded and whose result is combined into
   * carry. Example: A:0, B:1, C:1 visit C, then B, then A with children [B, C].
   */
  private <T, C> T visitUpwards0(FoldControl fold, int targetDepth, Structure2xForestParentChildrenClosure<T, C> result) {
    int endIndex = fold.getIndex();
    if (endIndex <= 0)
      return null;
    int depth = myDepths.get(endIndex - 1);
    assert depth >= targetDepth : depth + " " + targetDepth;
    if (depth == targetDepth) {
      // no children for this one
      return result.visitIssue(fold, fold.continueUp(depth), LongList.EMPTY, null);
    }
    // One reusable list per depth, cleared on each fetch, so the children list passed to
    // visitIssue is valid only during that call and a later visit at the same depth overwrites it.
    LongArray children = fold.getChildrenContainer(targetDepth);
    C carry = null;
    while (fold.getIndex() > 0 && myDepths.get(fold.getIndex() - 1) > targetDepth) {
      T r = visitUpwards0(fold, targetDepth + 1, result);
      // Cancellation by the closure stops the walk at once, and null propagates up to foldUpwards.
      if (fold.isCancelled())
        return null;
      children.add(myIssues.get(fold.getIndex()));
      assert fold.getDepth() == targetDepth + 1;
      carry = result.combine(fold, r, carry);
    }
    assert fold.getIndex() > 0 && myDepths.get(fold.getIndex() - 1) == targetDepth : fold.getIndex() + " " + this;
    long parent = fold.continueUp(targetDepth);
    children.reverse();
    return result.visitIssue(fold, parent, children, carry);
  }

  @NotNull
  @Override
  public LongArray getPath(long issue) {
    return getPathForIndex(indexOf(issue));
  }

  @NotNull
  @Override
  public LongArray getPathForIndex(int idx) {
    // Collects the node and then its ancestors, and reverses them so the path runs from the root
    // down.
    LongArray r = new LongArray();
    if (idx < 0)
      return r;
    r.add(myIssues.get(idx));
    for (int i = getParentIndex(idx); i >= 0; i = getParentIndex(i))
      r.add(myIssues.get(i));
    r.reverse();
    return r;
  }

  @NotNull
  @Override
  public LongArray getParentPathForIndex(int index) {
    // A root has parent index -1, so its parent path is empty.
    return getPathForIndex(getParentIndex(index));
  }

  @Override
  public @NotNull Structure2xForest removeSubtree(long issueId) {
    return removeSubtree(issueId, null);
  }

  /**
   * Cursor for foldUpwards: entries at myIndex and after are already visited, and myDepth is the
   * depth of the last visited entry.
   */
  private class FoldControl implements Structure2xForestFoldControl {
    private int myIndex;
    private boolean myCancelled;
    private final List<LongArray> myContainerStack = new ArrayList<LongArray>();
    private int myDepth;

    public FoldControl() {
      myIndex = size();
    }

    @Override
    public String toString() {
      return "fold:" + myIndex + "(" + myDepth + ")";
    }

    @Override
    public Structure2xForest getForest() {
      return Structure2xArrayForest.this;
    }

    @Override
    public int getIndex() {
      return myIndex;
    }

    @Override
    public int getDepth() {
      return myDepth;
    }

    @Override
    public void cancel() {
      myCancelled = true;
    }

    public boolean isCancelled() {
      return myCancelled;
    }

    public LongArray getChildrenContainer(int targetDepth) {
      // The stack grows on demand, so the deepest level reached sets its size.
      while (myContainerStack.size() <= targetDepth)
        myContainerStack.add(new LongArray());
      LongArray r = myContainerStack.get(targetDepth);
      r.clear();
      return r;
    }

    /**
     * Steps the cursor back one entry, checks under assertions that the entry has the expected
     * depth, and returns its issue id.
     */
    public long continueUp(int assertedDepth) {
      assert myIndex > 0;
      myIndex--;
      assert Structure2xArrayForest.this.getDepth(myIndex) == assertedDepth : myIndex + " " + assertedDepth + " " + Structure2xArrayForest.this.getDepth(myIndex);
      myDepth = assertedDepth;
      return Structure2xArrayForest.this.getIssue(myIndex);
    }
  }
}
