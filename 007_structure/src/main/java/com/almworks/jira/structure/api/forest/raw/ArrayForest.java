package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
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
 * A forest stored as two parallel lists in pre-order, row ids and their depths; a row's subtree is
 * the run of later entries deeper than it. makeImmutable freezes it.
 */
@Deprecated
public class ArrayForest implements Forest {
  private static final Logger logger = LoggerFactory.getLogger(ArrayForest.class);
  private WritableLongList myIssues;
  private WritableIntList myDepths;
  private boolean myImmutable;

  public ArrayForest() {
    this(new LongArray(), new IntArray(), true);
  }

  public ArrayForest(long issue) {
    // One row at depth 0.
    this(LongArray.create(new long[] {issue}), IntArray.create(new int[] {0}), true);
  }

  public ArrayForest(WritableLongList issues, WritableIntList depths, boolean reuseLists) {
    set(issues, depths, reuseLists);
  }

  public ArrayForest(LongList issues, IntList depths) {
    // Both lists are copied, so no storage is shared with the caller.
    this(new LongArray(issues), new IntArray(depths), true);
  }

  /** A mutable copy of the forest. */
  public ArrayForest(@NotNull Forest forest) {
    this(forest.getRows(), forest.getDepths());
  }

  /**
   * With reuseLists true the given lists become this forest's storage, so later changes by the
   * caller show up here and the reverse. With false they are copied first.
   */
  public final Forest set(WritableLongList issues, WritableIntList depths, boolean reuseLists) {
    myIssues = reuseLists ? issues : new LongArray(issues);
    myDepths = reuseLists ? depths : new IntArray(depths);
    // Checked only with assertions enabled; without them a malformed pair is stored as is.
    assert checkInvariants();
    return this;
  }

  public Forest set(LongList issues, IntList depths) {
    // Copies first, then hands the copies over as storage.
    return set(new LongArray(issues), new IntArray(depths), true);
  }

  boolean checkInvariants() {
    return checkInvariants(this);
  }

  /**
   * Always returns true so it can be used as "assert checkInvariants(f)". The real check is the
   * inner assert, which reports the first problem found.
   */
  static boolean checkInvariants(Forest f) {
    String problem = getDiagnostics(f);
    assert problem == null : problem;
    return true;
  }

  public String getDiagnostics() {
    return getDiagnostics(this);
  }

  /**
   * Returns null when the forest is well formed, otherwise a text naming the first broken rule.
   * Ids must be non-zero (rows not stored yet have temporary negative ids) and unique, depths non-negative, and no
   * depth may exceed the previous one by more than one. An empty forest is valid.
   */
  public static String getDiagnostics(Forest f) {
    LongList issues = f.getRows();
    IntList depths = f.getDepths();
    int size = issues.size();
    if (size != depths.size())
      return "array size mismatch";
    if (size == 0)
      return null;
    if (depths.get(0) != 0) //the root must be at depth 0
      return "root not at 0 depth";

    Map<Long, Integer> issueMap = new HashMap<>();
    // Starting at -1 caps the first depth at 0; after that each entry may be at most one level
    // deeper than the one before, e.g. 0,1,2,1,0 is valid and 0,2 is not.
    int depth = -1;
    for (int i = 0; i < size; i++) {
      long issue = issues.get(i);
      if (issue == 0)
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

  @Override
  public boolean containsRow(long issue) {
    return myIssues.contains(issue);
  }

  @Override
  public void mergeForest(Forest forest, long under, long after) throws StructureException {
    mergeForest(forest, under, after, null);
  }

  /**
   * Merges issues that already exist here by moving their subtrees, and adds the rest. When the
   * two forests share no issue, one bulk insert is used instead. A null or empty forest does
   * nothing.
   */
  public void mergeForest(Forest forest, long under, long after, @Nullable ForestChangeEventHandler eventHandler) throws StructureException {
    if (forest == null || forest.isEmpty())
      return;

    assert checkInvariants();
    assert checkInvariants(forest);
    // Fails on an immutable forest before anything changes.
    checkModification();

    if (isMutuallyExclusiveWith(forest)) {
      addForestMutuallyExclusive(forest, under, after, eventHandler);
      return;
    }

    // Walk from "under" up to the root. If any issue on that path is also in the merged forest,
    // the merge would put a node beneath its own descendant.
    if (under > 0) {
      // check that "under" is not in the subtree being merged
      // this should suffice since the merged forest is a proper forest
      int parentIndex = myIssues.indexOf(under);
      // The walk includes under itself, so a merged forest that contains under is refused too.
      for (int p = parentIndex; p >= 0; p = getParentIndex(p)) {
        long pathIssue = myIssues.get(p);
        if (forest.containsRow(pathIssue)) {
          // merged into itself
          throw StructureErrors.INVALID_FOREST_OPERATION.forRow(under).withMessage("cannot merge a forest into itself: row " + pathIssue + " is on the path to " + under);
        }
      }
    }

    // now proceed with arduous mutual exclusion recursion
    int size = forest.size();
    // Each top-level subtree of the merged forest goes after the previous one. The first goes
    // after the caller's "after", so the original order is kept.
    for (int i = 0; i < size;) {
      // Read before the merge, since i then jumps past the whole subtree; the next root goes after
      // this root, not after one of its descendants.
      long nextAfter = forest.getRows().get(i);
      i = mergeSubforest(forest, i, under, after, eventHandler);
      after = nextAfter;
    }
    assert checkInvariants();
  }

  public boolean addRow(long issue, long under, long after) throws StructureException {
    // Id 0 stands for no row and gives false; any other id gives true, whether the row was moved
    // or added.
    if (issue == 0)
      return false;
    int idx = indexOf(issue);
    if (idx >= 0) {
      moveSubtreeAtIndex(idx, under, after, issue, null);
      return true;
    } else {
      addForestMutuallyExclusive(new ArrayForest(issue), under, after, null);
      return true;
    }
  }

  /**
   * Builds a sorted set from the smaller forest and binary-searches each issue of the larger one.
   * The cost is about n log n rather than n times m.
   */
  private boolean isMutuallyExclusiveWith(Forest forest) {
    if (size() == 0 || forest.size() == 0)
      return true;
    boolean sw = forest.size() < size(); // sort smaller forest
    LongList sortIssues = sw ? forest.getRows() : getRows();
    LongList checkIssues = sw ? getRows() : forest.getRows();
    LongSetBuilder builder = new LongSetBuilder();
    builder.addAll(sortIssues);
    LongList sorted = builder.toList();
    int size = checkIssues.size();
    for (int i = 0; i < size; i++) {
      if (sorted.binarySearch(checkIssues.get(i)) >= 0)
        return false;
    }
    return true;
  }

  /**
   * Places the issue at "index" under "under" after "after", then recurses into its children with
   * the issue itself as parent. The first child goes after 0 and each later child after its
   * previous sibling. Returns the index just past this subtree in the merged forest.
   */
  private int mergeSubforest(Forest forest, int index, long under, long after, ForestChangeEventHandler eventHandler) throws StructureException {
    LongList issues = forest.getRows();
    long issue = issues.get(index);
    // An issue already here is moved with its current subtree. Merged children are then placed
    // from the first position under it, so children it had that are not in the merged forest end
    // up after them.
    int thisIndex = indexOf(issue);
    if (thisIndex >= 0)
      moveSubtreeAtIndex(thisIndex, under, after, issue, eventHandler);
    else
      addForestMutuallyExclusive(new ArrayForest(issue), under, after, eventHandler);
    IntList depths = forest.getDepths();
    int depth = depths.get(index);
    int size = forest.size();
    // gather children
    index++;
    long subAfter = 0L;
    // Only direct children start a recursion; deeper entries are consumed by it.
    while (index < size && depths.get(index) > depth) {
      long nextSubAfter = issues.get(index);
      index = mergeSubforest(forest, index, issue, subAfter, eventHandler);
      subAfter = nextSubAfter;
    }
    return index;
  }

  /**
   * Inserts the forest with its roots as children of "under", or as top-level roots when under is
   * 0 or less. It must share no issue with this forest. An "after" that is missing, at a different
   * depth or under a different parent is logged and ignored, and the forest then goes first under
   * the parent. Returns the insert index, or -1 for an empty forest.
   */
  /**
   * Adds a forest none of whose rows are in this forest, under the parent after the sibling.
   *
   * @return the position where the forest was inserted
   */
  public int addForestMutuallyExclusive(Forest forest, long under, long after) throws StructureException {
    checkModification();
    return addForestMutuallyExclusive(forest, under, after, null);
  }

  /**
   * Adds a forest none of whose rows are in this forest (such as new rows), under the parent after the sibling.
   */
  public void addForest(long under, long after, @NotNull Forest forest) {
    checkModification();
    // Wraps the checked exception, thrown for an "under" not in this forest, so callers need no
    // throws clause.
    try {
      addForestMutuallyExclusive(forest, under, after, null);
    } catch (StructureException e) {
      throw new StructureRuntimeException(e);
    }
  }

  /** Adds the forest at the end, at the top level. */
  public void append(@NotNull Forest forest) {
    // Depths are copied unchanged, so the given forest's roots become top-level rows after the
    // last one; its ids must not already be here.
    checkModification();
    for (int i = 0; i < forest.size(); i++) {
      myIssues.add(forest.getRow(i));
      myDepths.add(forest.getDepth(i));
    }
  }

  private int addForestMutuallyExclusive(Forest forest, long under, long after, ForestChangeEventHandler eventHandler)
    throws StructureException
  {
    if (forest == null || forest.isEmpty())
      return -1;

    assert checkInvariants();
    assert checkInvariants(forest);
    checkModification();

    int parentIndex = getUnderIndex(under);
    // The top level acts as a parent at depth -1, so the default insert is index 0 at depth 0.
    int parentDepth = parentIndex < 0 ? -1 : myDepths.get(parentIndex);
    int insertAtIndex = parentIndex + 1;
    int insertAtDepth = parentDepth + 1;
    // An "after" of 0 or less means first under the parent.
    if (after > 0) {
      int siblingIndex = myIssues.indexOf(after);
      if (siblingIndex < 0) {
        // Each invalid "after" case only logs; the forest is still inserted, first under the
        // parent.
        logger.info(ArrayForest.this + ": ignoring invalid after: " + StructureUtil.getDebugIssueString(after));
      } else {
        // "after" may be a descendant; use its ancestor at the insert depth so the forest lands
        // after that sibling's whole subtree.
        siblingIndex = getPathIndexAtDepth(siblingIndex, insertAtDepth);
        if (siblingIndex < 0) {
          logger.info(ArrayForest.this + ": ignoring invalid after: " + StructureUtil.getDebugIssueString(after)
            + " not at the right level");
        } else {
          // The ancestor at the right depth can still belong to another parent, e.g. when "after"
          // sits under a different row.
          if (parentIndex != getParentIndex(siblingIndex)) {
            logger.info(ArrayForest.this + ": ignoring invalid after: " + StructureUtil.getDebugIssueString(after)
              + " not under parent " + StructureUtil.getDebugIssueString(under));
          } else {
            // Insert past the sibling's whole subtree so its children stay attached to it.
            insertAtIndex = getSubtreeEnd(siblingIndex);
          }
        }
      }
    }
    LongList issues = forest.getRows();
    IntList depths = forest.getDepths();
    // Both lists get the same insert index to stay parallel.
    myIssues.insertAll(insertAtIndex, issues);
    myDepths.insertAll(insertAtIndex, depths);
    // Inserted depths start at 0 and are shifted by the parent depth plus one. For example, parent
    // depth 2 turns depths 0,1 into 3,4.
    if (insertAtDepth != 0) {
      for (int i = insertAtIndex + issues.size() - 1; i >= insertAtIndex; i--)
        myDepths.set(i, myDepths.get(i) + insertAtDepth);
    }
    if (eventHandler != null)
      eventHandler.afterForestInserted(this, insertAtIndex, insertAtIndex + issues.size(), forest);
    assert checkInvariants();
    return insertAtIndex;
  }

  /**
   * Returns -1 for top level when under is 0 or less. Throws when a positive "under" is not in the
   * forest.
   */
  private int getUnderIndex(long under) throws StructureException {
    int parentIndex;
    // A negative "under" is treated like 0, the top level.
    if (under <= 0)
      parentIndex = -1;
    else {
      parentIndex = myIssues.indexOf(under);
      if (parentIndex < 0)
        throw StructureErrors.INVALID_FOREST_OPERATION.forRow(under).withMessage("cannot find under " + under + " in " + this);
    }
    return parentIndex;
  }

  @NotNull
  public Forest removeSubtree(long issue, ForestChangeEventHandler eventHandler) {
    assert checkInvariants();
    int issueIndex = myIssues.indexOf(issue);
    // A missing row changes nothing and gives a new empty forest, not null.
    if (issueIndex < 0)
      return new ArrayForest();
    return removeSubtreeAtIndex(issueIndex, eventHandler);
  }

  @NotNull
  public Forest removeSubtreeAtIndex(int index, @Nullable ForestChangeEventHandler eventHandler) {
    assert checkInvariants();
    checkModification();
    int lastIndex = getSubtreeEnd(index);
    // The copy is taken before removal, so the handler and the caller both get the removed rows
    // with the root at depth 0.
    Forest r = copySubtree0(index, lastIndex);
    if (eventHandler != null)
      eventHandler.beforeSubtreeRemoved(this, index, lastIndex, r);
    myIssues.removeRange(index, lastIndex);
    myDepths.removeRange(index, lastIndex);
    assert checkInvariants();
    return r;
  }

  /**
   * Copies [from, to) and shifts depths so the first entry is 0. Any later entry at or above the
   * first one's depth means the range is not a single subtree.
   */
  private ArrayForest copySubtree0(int from, int to) {
    LongArray newIssues = new LongArray(myIssues.subList(from, to));
    IntArray newDepths = new IntArray(myDepths.subList(from, to));
    int issueDepth = newDepths.get(0);
    // A subtree at depth 0 is already normalized, so the shift and the check are both skipped.
    if (issueDepth > 0)
      for (int i = 0; i < newDepths.size(); i++) {
        int d = newDepths.get(i) - issueDepth;
        if (d < 0 || d == 0 && i > 0) // bad subtree
          throw new IllegalStateException("bad depth " + d + " @ " + i);
        newDepths.set(i, d);
      }
    return new ArrayForest(newIssues, newDepths, true);
  }

  @Nullable
  public ArrayForest copySubforest(long issue) {
    assert checkInvariants();
    // Row 0 stands for the whole forest, so the result is a full copy.
    if (issue == 0)
      return copy();
    int index = indexOf(issue);
    return index < 0 ? null : copySubforestAtIndex(index);
  }

  @Nullable
  public ArrayForest copySubforestAtIndex(int index) {
    assert checkInvariants();
    if (index < 0)
      return null;
    int lastIndex = getSubtreeEnd(index);
    // Unlike subtree, the row itself is left out: the result holds only its descendants.
    LongArray rows = new LongArray(myIssues.subList(index + 1, lastIndex));
    IntArray depths = new IntArray(myDepths.subList(index + 1, lastIndex));
    // Its children land at depth 0, e.g. a row at depth 1 with children at 2 and grandchildren at
    // 3 gives 0 and 1.
    int shift = myDepths.get(index) + 1;
    for (int i = 0; i < depths.size(); i++)
      depths.set(i, depths.get(i) - shift);
    return new ArrayForest(rows, depths, true);
  }

  @NotNull
  @Override
  public ArrayForest subtree(long row) {
    return subtreeAtIndex(indexOf(row));
  }

  @NotNull
  @Override
  public ArrayForest subtreeAtIndex(int index) {
    assert checkInvariants();
    // A missing row gives an empty forest.
    if (index < 0)
      return new ArrayForest();
    return copySubtree0(index, getSubtreeEnd(index));
  }

  /**
   * Replaces the forest under the row at the index (the roots for -1) with the given forest, whose roots become
   * the row's children; rows of the given forest found elsewhere in this forest are taken out from there first.
   */
  public void replaceSubtreesMutuallyExclusiveAtIndex(int index, @Nullable Forest forest) {
    checkModification();
    // Row 0 stands for the top level. The id is kept because the row's index can shift during the
    // removals below.
    long row = index < 0 ? 0 : getRow(index);
    int from = index + 1;
    int to = index < 0 ? size() : getSubtreeEnd(index);
    // The old children go first, so none of them stay, even if absent from the new forest.
    myIssues.removeRange(from, to);
    myDepths.removeRange(from, to);
    if (forest == null || forest.isEmpty())
      return;
    // Scanning from the end keeps earlier indexes valid after a subtree is removed.
    for (int i = size() - 1; i >= 0; i--) {
      if (forest.containsRow(getRow(i))) {
        int end = getSubtreeEnd(i);
        myIssues.removeRange(i, end);
        myDepths.removeRange(i, end);
      }
    }
    // The index is looked up again, since removals above may have moved it.
    int at = row == 0 ? 0 : indexOf(row) + 1;
    // Depths are shifted to sit under the row, e.g. a row at depth 1 turns 0,1 into 2,3.
    int shift = row == 0 ? 0 : getDepth(at - 1) + 1;
    LongArray rows = new LongArray(forest.getRows());
    IntArray depths = new IntArray(forest.getDepths());
    for (int i = 0; i < depths.size(); i++)
      depths.set(i, depths.get(i) + shift);
    myIssues.insertAll(at, rows);
    myDepths.insertAll(at, depths);
    assert checkInvariants();
  }

  /** Replaces the forest under the row (the whole forest for row 0) with the given forest; nothing if the row is not there. */
  public void replaceSubtrees(long row, @Nullable Forest forest) {
    int index = row == 0 ? -1 : indexOf(row);
    // Row 0 is the whole forest and never missing.
    if (row != 0 && index < 0)
      return;
    replaceSubtreesMutuallyExclusiveAtIndex(index, forest);
  }

  /**
   * Returns the exclusive end of the subtree at index: the first later position whose depth is not
   * greater. A negative index gives 0.
   */
  public int getSubtreeEnd(int index) {
    if (index < 0)
      return 0;
    int size = myDepths.size();
    // An index past the end clamps to the size.
    if (index > size)
      return size;
    int d = myDepths.get(index);
    int r = index + 1;
    // For depths 0,1,2,1,0 and index 0 the end is 4.
    while (r < size && myDepths.get(r) > d)
      r++;
    return r;
  }

  @Override
  @NotNull
  public LongList getRows() {
    // The storage itself, not a copy.
    return myIssues;
  }

  @Override
  @NotNull
  public IntList getDepths() {
    return myDepths;
  }

  @Override
  public long getRow(int index) {
    return myIssues.get(index);
  }

  @Override
  public int getDepth(int index) {
    return myDepths.get(index);
  }

  public long getParent(long issue) {
    // 0 means no parent: id 0, a missing row and a root all give 0.
    if (issue == 0)
      return 0;
    int index = myIssues.indexOf(issue);
    if (index < 0)
      return 0;
    int pi = getParentIndex(index);
    return pi < 0 ? 0 : myIssues.get(pi);
  }

  /**
   * Scans backward for the nearest entry one level shallower; pre-order makes that the parent.
   * Roots give -1.
   */
  @Override
  public int getParentIndex(int index) {
    if (index < 0)
      return -1;
    int depth = myDepths.get(index);
    if (depth == 0)
      return -1;
    // E.g. depths 0,1,1,2: the parent of index 3 is index 2, and the parent of index 2 is index 0.
    for (int i = index - 1; i >= 0; i--) {
      if (myDepths.get(i) == depth - 1)
        return i;
    }
    // Not reached for a valid forest: any depth above 0 has a shallower entry before it.
    assert false : index + " " + this;
    return -1;
  }

  /**
   * Returns the ancestor of index, or index itself, that sits at the given depth. It is -1 when
   * the node is shallower than that depth.
   */
  @Override
  public int getPathIndexAtDepth(int index, int depth) {
    if (index < 0)
      return -1;
    if (depth < 0)
      return -1;
    if (myDepths.get(index) < depth) // no ancestor at that depth
      return -1;
    // Starts at the index itself, so a node already at that depth is returned; in pre-order the
    // first entry at that depth going back is the ancestor.
    for (int i = index; i >= 0; i--) {
      if (myDepths.get(i) == depth)
        return i;
    }
    assert false : index + " " + this;
    return -1;
  }

  public long getPrecedingSibling(long issue) {
    if (issue == 0)
      return 0;
    int index = myIssues.indexOf(issue);
    if (index < 0)
      return 0;
    index = getPrecedingSiblingIndex(index);
    return index < 0 ? 0 : myIssues.get(index);
  }

  /**
   * @return the index of the next sibling, or -1 if the row at the index is the last child of its parent
   */
  public int getNextSiblingIndex(int i) {
    if (i < 0)
      return -1;
    int next = getSubtreeEnd(i);
    // The entry after the subtree is a sibling only at the same depth; shallower means the
    // parent's subtree has ended.
    return next < size() && myDepths.get(next) == myDepths.get(i) ? next : -1;
  }

  /**
   * Scanning backward, an entry at a smaller depth is the parent, so no earlier sibling exists.
   */
  public int getPrecedingSiblingIndex(int i) {
    // Index 0 has no earlier entry, so no sibling.
    if (i <= 0)
      return -1;
    int depth = myDepths.get(i);
    for (int j = i - 1; j >= 0; j--) {
      int d = myDepths.get(j);
      if (d < depth)
        return -1;
      if (d == depth)
        return j;
    }
    assert false : i + " " + this;
    return -1;
  }

  @Override
  public long getPrecedingSiblingForIndex(int index) {
    index = getPrecedingSiblingIndex(index);
    return index >= 0 ? getRow(index) : 0L;
  }

  @NotNull
  public LongArray getPrecedingSiblings(long issue) {
    return getPrecedingSiblingsForIndex(indexOf(issue));
  }

  @NotNull
  public LongArray getPrecedingSiblingsForIndex(int index) {
    LongArray result = new LongArray();
    // Index 0 or a missing row: no siblings.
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
    // Collected nearest first; reversed into forest order.
    result.reverse();
    return result;
  }

  @NotNull
  public LongArray getChildren(long issue) {
    // row 0 is the forest's root: its children are the top-level rows (getParent answers 0 for them)
    if (issue == 0)
      return getRoots();
    int index = indexOf(issue);
    return getChildrenAtIndex(index);
  }

  @NotNull
  public LongArray getChildrenAtIndex(int index) {
    LongArray children = new LongArray();
    if (index < 0)
      return children; // no issue -> no children
    int depth = myDepths.get(index);
    for (int i = index + 1; i < myDepths.size(); i++) {
      int d = myDepths.get(i);
      // The first entry not deeper ends the subtree.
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
      if (myDepths.get(i) == 0) {
        r.add(myIssues.get(i));
      }
    }
    return r;
  }

  /**
   * A rejected row drops its whole subtree, accepted children included. A null filter, or one that
   * drops nothing, returns this same instance.
   */
  @Override
  @NotNull
  public ArrayForest filterHardest(La<Long, ?> filter) {
    if (filter == null)
      return this;
    int size = size();
    LongArray rows = new LongArray(size);
    IntArray depths = new IntArray(size);
    for (int i = 0; i < size; ) {
      if (filter.accepts(getRow(i))) {
        rows.add(getRow(i));
        depths.add(getDepth(i));
        i++;
      } else {
        i = getSubtreeEnd(i);
      }
    }
    return rows.size() == size ? this : new ArrayForest(rows, depths, true);
  }

  /**
   * A rejected row is dropped but its children are kept, lifted to its depth, e.g. depths 0,1,2
   * with the middle row rejected give 0,1. Returns this same instance when all pass.
   */
  @Override
  @NotNull
  public ArrayForest filter(La<Long, ?> filter) {
    if (filter == null)
      return this;

    int firstFiltered = 0;
    int size = myIssues.size();
    // Entries before firstFiltered are known to pass. The one at firstFiltered is known to fail,
    // so the filter is not called again for either.
    while (firstFiltered < size && filter.accepts(myIssues.get(firstFiltered)))
      firstFiltered++;
    if (firstFiltered == size)
      return this;

    LongArray issues = new LongArray(size);
    IntArray depths = new IntArray(size);

    for (int i = 0; i < size;) {
      // Each call copies one top-level subtree with its root at depth 0 and returns the index past
      // it.
      i = buildFilteredSubtree(issues, depths, i, 0, firstFiltered, filter);
    }
    return new ArrayForest(issues, depths, true);
  }

  /**
   * Copies the subtree at index with depths moved so its root lands at targetDepth. Returns the
   * index just past that subtree.
   */
  private int buildFilteredSubtree(WritableLongList issues, WritableIntList depths, int index, int targetDepth,
    int firstFiltered, La<Long, ?> filter)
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
      if (depth < rootDepth || depth == rootDepth && i > index)
        break;
      boolean accepted = i < firstFiltered || i > firstFiltered && filter.accepts(issue);
      i++; // move to children
      if (accepted) {
        issues.add(issue);
        depths.add(depth + delta);
      } else {
        // A rejected node's children are each rebuilt at the rejected node's target depth.
        for (; i < size; i = buildFilteredSubtree(issues, depths, i, depth + delta, firstFiltered, filter)) {
          // Stops at the end of the rejected row's subtree.
          long nextDepth = myDepths.get(i);
          if (nextDepth <= depth)
            break;
          // Any child is exactly one level deeper in a valid forest.
          assert nextDepth == depth + 1 : i + " " + depth + " " + nextDepth;
        }
      }
    }
    return i;
  }

  /**
   * Keeps accepted rows and every ancestor of one, even a rejected ancestor; rejected rows with no
   * accepted descendant are dropped. Walks backward so a row's descendants are decided before it.
   */
  @NotNull
  public ArrayForest filterSoft(La<Long, ?> filter) {
    if (filter == null)
      return this;
    int size = myIssues.size();
    // Everything after lastFiltered passes and is copied as is. The entry at lastFiltered fails
    // and is kept only as an ancestor.
    int lastFiltered = size - 1;
    while (lastFiltered >= 0 && filter.accepts(myIssues.get(lastFiltered)))
      lastFiltered--;
    if (lastFiltered < 0)
      return this;
    LongArray revIssues = new LongArray();
    IntArray revDepth = new IntArray();
    int lastDepth = 0;
    if (lastFiltered < size - 1) {
      revIssues.addAll(myIssues.subList(lastFiltered + 1, size));
      revDepth.addAll(myDepths.subList(lastFiltered + 1, size));
      revIssues.reverse();
      revDepth.reverse();
      // The depth of the first kept row in forest order.
      lastDepth = revDepth.get(revDepth.size() - 1);
    }
    for (int i = lastFiltered; i >= 0; i--) {
      int depth = myDepths.get(i);
      long issue = myIssues.get(i);
      // An entry shallower than the last kept one is its ancestor and is kept, e.g. depths 0,1
      // with only index 1 accepted keep both.
      boolean passes = depth < lastDepth || i < lastFiltered && filter.accepts(issue);
      if (passes) {
        revIssues.add(issue);
        revDepth.add(depth);
        lastDepth = depth;
      }
    }
    // Kept rows always start with a root, since a kept row pulls in its ancestors down to depth 0.
    assert lastDepth == 0;
    revIssues.reverse();
    revDepth.reverse();
    return new ArrayForest(revIssues, revDepth, true);
  }

  @NotNull
  public ArrayForest makeImmutable() {
    // One-way: the flag is never cleared, and from here on the mutators that call
    // checkModification throw.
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
  public ArrayForest copy() {
    // The copy is mutable even when this one is immutable, and owns copies of both lists.
    return new ArrayForest(myIssues, myDepths);
  }

  @NotNull
  public Forest filterForRow(long issue) {
    assert checkInvariants();
    int from = indexOf(issue);
    if (from < 0)
      return new ArrayForest();
    int to = getSubtreeEnd(from);
    LongArray newIssues = new LongArray(myIssues.subList(from, to));
    IntArray newDepths = new IntArray(myDepths.subList(from, to));
    // Ancestors are prepended nearest first, so they end up root first with their original depths.
    for (int i = getParentIndex(from); i >= 0; i = getParentIndex(i)) {
      newIssues.insert(0, myIssues.get(i));
      newDepths.insert(0, myDepths.get(i));
    }
    return new ArrayForest(newIssues, newDepths, true);
  }

  @Override
  public boolean moveSubtree(long issue, long under, long after) throws StructureException {
    return moveSubtree(issue, under, after, null);
  }

  public boolean moveSubtree(long issue, long under, long after, @Nullable ForestChangeEventHandler eventHandler)
    throws StructureException
  {
    assert checkInvariants();
    int idx = indexOf(issue);
    if (idx < 0)
      return false;
    moveSubtreeAtIndex(idx, under, after, issue, eventHandler);
    return true;
  }


  public int moveSubtreeAtIndex(int index, long under, long after, @Nullable ForestChangeEventHandler eventHandler)
    throws StructureException
  {
    assert checkInvariants();
    if (index < 0)
      return -1;
    return moveSubtreeAtIndex(index, under, after, myIssues.get(index), eventHandler);
  }

  private int moveSubtreeAtIndex(int index, long under, long after, long issue, ForestChangeEventHandler eventHandler) throws StructureException {
    assert checkInvariants();
    checkModification();
    // No change and no events when the subtree already sits there.
    if (!needsMove(issue, index, under, after))
      return index;
    int parentIndex = getUnderIndex(under);
    if (parentIndex >= 0) {
      // The node's ancestor-or-self at its own depth is the node itself exactly when "under" lies
      // in its subtree.
      int underParentIndex = getPathIndexAtDepth(parentIndex, myDepths.get(index)); // ensure we are not under self
      if (underParentIndex == index)
        throw StructureErrors.INVALID_FOREST_OPERATION.forRow(under).withMessage(this + ": cannot move " + issue + " (index " + index + ") under " + under);
    }
    // Remove first, then insert. The insert index is computed after removal, so indices captured
    // earlier would be stale.
    Forest forest = removeSubtreeAtIndex(index, eventHandler);
    assert forest != null;
    int newIndex = addForestMutuallyExclusive(forest, under, after, eventHandler);
    assert checkInvariants();
    assert newIndex >= 0;
    return newIndex;
  }

  /**
   * There is no move when the parent is unchanged and the preceding sibling already equals
   * "after". An "after" equal to the issue itself also counts as staying in place.
   */
  private boolean needsMove(long issue, int index, long under, long after) {
    int currUnderIndex = getParentIndex(index);
    long currUnder = currUnderIndex < 0 ? 0 : myIssues.get(currUnderIndex);
    // For a root the current parent is 0, so a negative "under" always counts as a move.
    if (currUnder != under)
      return true;
    if (after == issue)
      return false;
    int currAfterIndex = getPrecedingSiblingIndex(index);
    long currAfter = currAfterIndex < 0 ? 0 : myIssues.get(currAfterIndex);
    return currAfter != after;
  }

  @Override
  public int indexOf(long issue) {
    // 0 is never a row, so it is never found.
    return issue == 0 ? -1 : myIssues.indexOf(issue);
  }

  @Override
  public boolean isEmpty() {
    return myIssues.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Only another ArrayForest can be equal; other Forest implementations never are.
    if (o == null || getClass() != o.getClass())
      return false;
    Forest forest = (Forest) o;
    if (!myDepths.equals(forest.getDepths()))
      return false;
    if (!myIssues.equals(forest.getRows()))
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
    // At most 20 entries, then the total, e.g. "forest(ro,5:0,6:1)" for an immutable forest, or
    // "... [25]" appended when there are more.
    return toStringLimited(20);
  }

  @Override
  @NotNull
  public String toFullString() {
    return toStringLimited(Integer.MAX_VALUE);
  }

  private String toStringLimited(int maxElements) {
    StringBuilder r = new StringBuilder("forest(");
    String prefix = "";
    if (myImmutable) {
      r.append("ro");
      prefix = ",";
    }
    int size = myIssues.size();
    int len = Math.min(maxElements, size);
    for(int i = 0; i < len; i++) {
      r.append(prefix).append(myIssues.get(i)).append(':').append(myDepths.get(i));
      prefix = ",";
    }
    if(len < size) {
      r.append(" ... [").append(size).append(']');
    }
    r.append(')');
    return r.toString();
  }

  /*
   * "shallow" clone. Index lists are copied.
   */
  @Override
  public ArrayForest clone() {
    try {
      ArrayForest copy = (ArrayForest) super.clone();
      // Fresh lists keep the clone from sharing storage with this one; the immutable flag is
      // cloned as is.
      copy.myIssues = new LongArray(copy.myIssues);
      copy.myDepths = new IntArray(copy.myDepths);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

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

  /**
   * A negative parentIndex means top level. Returns the last node exactly one level below the
   * parent within its subtree, or 0 when there is none.
   */
  public long getLastChildByIndex(int parentIndex) {
    int size = myDepths.size();
    if (parentIndex >= size)
      return 0;
    // A negative parent index means the top level, where children are at depth 0.
    int depth = parentIndex < 0 ? 0 : myDepths.get(parentIndex) + 1;
    int index = -1;
    for (int i = parentIndex < 0 ? 0 : parentIndex + 1; i < size; i++) {
      int d = myDepths.get(i);
      if (d < depth)
        break;
      // The last entry at child depth before the subtree ends wins.
      if (d == depth)
        index = i;
    }
    return index < 0 ? 0 : myIssues.get(index);
  }

  /**
   * Visits nodes from the end of the list backward, so every child is processed before its parent.
   * Each root's result is combined into the carry. Returns null on cancel or for an empty forest.
   */
  public <T, C> C foldUpwards(ForestParentChildrenClosure<T, C> closure) {
    if (isEmpty())
      return null;
    FoldControl fold = new FoldControl();
    C carry = null;
    // The index starts at size() and counts down; each pass folds one top-level subtree, last root
    // first.
    while (fold.getIndex() > 0) {
      T result = visitUpwards0(fold, 0, closure);
      if (fold.isCancelled())
        return null;
      // Roots are combined from last to first, so the first root is combined last.
      carry = closure.combine(fold, result, carry);
    }
    return carry;
  }

  public void visitParentChildrenUpwards(final ForestParentChildrenVisitor visitor) {
    foldUpwards(new ForestParentChildrenClosure<Void, Void>() {
      @Override
      public Void combine(@NotNull ForestIterationControl fold, Void value, @Nullable Void carry) {
        // noop
        return null;
      }

      @Override
      public Void visitRow(@NotNull ForestIterationControl fold, long row, @NotNull LongList children, @Nullable Void carry) {
        boolean proceed = visitor.visit(ArrayForest.this, row, children);
        if (!proceed)
          fold.cancel();
        return null;
      }
    });
  }

  /**
   * Consumes entries backward until it reaches the node at targetDepth, folding its children
   * first. Children are gathered in reverse and flipped before visiting.
   */
  private <T, C> T visitUpwards0(FoldControl fold, int targetDepth, ForestParentChildrenClosure<T, C> closure) {
    int endIndex = fold.getIndex();
    if (endIndex <= 0)
      return null;
    // In pre-order a node's descendants follow it, so walking back the node is reached after all
    // of them.
    int depth = myDepths.get(endIndex - 1);
    assert depth >= targetDepth : depth + " " + targetDepth;
    if (depth == targetDepth) {
      // The last entry is at targetDepth itself, so it is a leaf.
      return closure.visitRow(fold, fold.continueUp(depth), LongList.EMPTY, null); // the subtree is empty - nothing was prepended to fold's current container yet!
    } else {
      // watch for recursions
      LongArray children = fold.getChildrenContainer(targetDepth);
      C carry = null;
      while (fold.getIndex() > 0 && myDepths.get(fold.getIndex() - 1) > targetDepth) {
        T result = visitUpwards0(fold, targetDepth + 1, closure);
        if (fold.isCancelled())
          return null;
        // After the recursion the index points at the child just visited.
        children.add(myIssues.get(fold.getIndex()));
        assert fold.getDepth() == targetDepth + 1;
        carry = closure.combine(fold, result, carry);
      }
      assert fold.getIndex() > 0 && myDepths.get(fold.getIndex() - 1) == targetDepth :
        fold.getIndex() + " " + ArrayForest.this;
      long parent = fold.continueUp(targetDepth);
      // Gathered last child first; reversed into forest order.
      children.reverse();
      return closure.visitRow(fold, parent, children, carry);
    }
  }

  @NotNull
  public LongArray getPath(long issue) {
    return getPathForIndex(indexOf(issue));
  }

  @NotNull
  public LongArray getPathForIndex(int idx) {
    LongArray r = new LongArray();
    if (idx < 0)
      return r;
    r.add(myIssues.get(idx));
    for (int i = getParentIndex(idx); i >= 0; i = getParentIndex(i)) {
      r.add(myIssues.get(i));
    }
    r.reverse();
    return r;
  }

  @Override
  @NotNull
  public LongArray getParentPathForIndex(int index) {
    return getPathForIndex(getParentIndex(index));
  }

  @Override
  @NotNull
  public Forest removeSubtree(long issue) {
    return removeSubtree(issue, null);
  }

  public boolean isImmutable() {
    return myImmutable;
  }

  public void scanDownwards(@NotNull ForestScanner scanner) {
    ScanControl control = new ScanControl();
    int n = size();
    while (control.myIndex < n && !control.myCancelled) {
      int index = control.myIndex;
      control.mySkipTo = -1;
      scanner.acceptRow(control, getRow(index));
      // A skip set in acceptRow wins over the next index; it is reset before each row.
      control.myIndex = control.mySkipTo >= 0 ? control.mySkipTo : index + 1;
    }
  }

  private class ScanControl implements ForestScanControl {
    private int myIndex;
    private int mySkipTo = -1;
    private boolean myCancelled;

    @NotNull
    public Forest getForest() {
      return ArrayForest.this;
    }

    public int getIndex() {
      return myIndex;
    }

    public int getDepth() {
      return ArrayForest.this.getDepth(myIndex);
    }

    public int getParentIndex() {
      return ArrayForest.this.getParentIndex(myIndex);
    }

    public long getParent() {
      int parent = ArrayForest.this.getParentIndex(myIndex);
      return parent < 0 ? 0 : getRow(parent);
    }

    @NotNull
    public IntList getParentPathIndexes() {
      IntArray r = new IntArray();
      for (int i = ArrayForest.this.getParentIndex(myIndex); i >= 0; i = ArrayForest.this.getParentIndex(i)) r.add(i);
      r.reverse();
      return r;
    }

    @NotNull
    public LongList getSubtreeRows() {
      return getRows().subList(myIndex, getSubtreeEnd(myIndex));
    }

    public int skipSubtree() {
      return mySkipTo = getSubtreeEnd(myIndex);
    }

    public int skipParentSubtree(int depth) {
      // Skips the rest of the subtree of the ancestor at that depth, e.g. depth 0 jumps to the
      // next root.
      return mySkipTo = getSubtreeEnd(getPathIndexAtDepth(myIndex, depth));
    }

    public void cancel() {
      myCancelled = true;
    }
  }

  private class FoldControl implements ForestIterationControl {
    /**
     * Starts past the last entry; visits move toward index 0.
     */
    private int myIndex = size();
    private boolean myCancelled;
    private final List<LongArray> myContainerStack = new ArrayList<>();
    private int myDepth;

    @Override
    public String toString() {
      return "fold:" + myIndex + "(" + myDepth + ")";
    }

    public Forest getForest() {
      return ArrayForest.this;
    }

    public int getIndex() {
      return myIndex;
    }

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

    /**
     * Grows the stack up to targetDepth and hands back that slot, cleared.
     */
    public LongArray getChildrenContainer(int targetDepth) {
      // One slot per depth, created on first use and reused after that.
      while (myContainerStack.size() <= targetDepth) {
        myContainerStack.add(new LongArray());
      }
      LongArray r = myContainerStack.get(targetDepth);
      r.clear();
      return r;
    }

    /**
     * Steps back one entry and returns its issue. The entry is asserted to be at the expected
     * depth.
     */
    public long continueUp(int assertedDepth) {
      assert myIndex > 0;
      // Moves the fold one entry back before reading it, so getIndex then points at the row
      // returned.
      myIndex--;
      assert ArrayForest.this.getDepth(myIndex) == assertedDepth : myIndex + " " + assertedDepth + " " + ArrayForest.this.getDepth(myIndex);
      myDepth = assertedDepth;
      return ArrayForest.this.getRow(myIndex);
    }
  }
}
