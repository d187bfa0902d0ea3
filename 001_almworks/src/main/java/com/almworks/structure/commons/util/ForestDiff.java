package com.almworks.structure.commons.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongestCommonSubsequence;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.util.IndexedRowTree;
import com.almworks.jira.structure.api.util.RowTree;

import java.util.ArrayList;
import java.util.List;
import com.carrotsearch.hppc.predicates.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForestDiff {
  private static final Logger logger = LoggerFactory.getLogger(ForestDiff.class);
  private static final int MIN_BUFFER_SIZE = 64;

  private final Forest myFrom;
  private final Forest myTo;
  private final int myToSize;

  /**
   * The result
   */
  private ArrayList<ForestChange> myChanges;

  /**
   * The tree built from the original forest, to which the changes are applied while the diff is calculated.
   */
  private IndexedRowTree myCurrent;
  private LongPredicate myCurrentContainsRowPredicate;

  /**
   * Accumulates changes which are generated sequentially. There are two types of accumulators
   * - for add and for move operations.
   */
  @NotNull
  private Accumulator myAccumulator = EmptyAccumulator.EMPTY;

  private List<LongArray> myToChildrenBuffers = new ArrayList<>();
  private List<LongArray> myFromChildrenBuffers = new ArrayList<>();
  private LongArray myTempRows = new LongArray();
  private IntArray myTempDepths = new IntArray();

  /**
   * The target forest comes first here, the reverse of the order in diff(from, to).
   */
  public ForestDiff(Forest to, Forest from) {
    myTo = to;
    myFrom = from;
    myToSize = to.size();
  }

  /**
   * @return changes which need to be applied to <code>from</code> forest to receive <code>to</code> forest.
   */
  public static List<ForestChange> diff(Forest from, Forest to) {
    // Arguments are swapped to match the constructor's (to, from) order.
    return new ForestDiff(to, from).getDiff();
  }

  public static ArrayForest apply(Forest f, List<ForestChange> changes) {
    ArrayForest r = f.copy();
    for (ForestChange change : changes)
      change.apply(r);
    return r;
  }

  /**
   * The diff is computed once and cached, so later calls return the same list instance.
   */
  public synchronized List<ForestChange> getDiff() {
    if (myChanges == null)
      calculateDiff();
    return myChanges;
  }

  /**
   * The phases must run in this order. After the add/move pass every target row sits under its
   * target parent and is marked. The delete pass then leaves each parent with exactly its target
   * children, which reorderChildren relies on.
   */
  private void calculateDiff() {
    myChanges = new ArrayList<>();

    myCurrent = IndexedRowTree.create(myFrom);
    // True for rows not yet in the tree. It is passed to appendForest when a new subtree is copied
    // from the target.
    myCurrentContainsRowPredicate = value -> !myCurrent.hasRow(value);

    try {
      addOrMoveChildrenAndMarkUsedNodes(-1, -1);
      deleteUnmarkedNodes();
      reorderChildren(-1, -1);
      // Flushes the last pending add or move batch into myChanges.
      setAccumulator(EmptyAccumulator.EMPTY);
    } finally {
      // Working state is dropped after the run. Only the cached myChanges is kept.
      myCurrent = null;
      myCurrentContainsRowPredicate = null;

      //clear memory usage
      myToChildrenBuffers = null;
      myFromChildrenBuffers = null;
      myTempRows = null;
      myTempDepths = null;
    }
  }

  /**
   * <p>Fills the part of the tree corresponding to the children of the specified parent node. It iterates over
   * children in the target forest, and adds the ones that don't already exist in the tree, together with those
   * rows of their subtrees that are not in the tree yet. After the children are visited, recursion is done
   * into each of them, in the order of the target forest.</p>
   *
   * <p>It also marks as used (with flag 1) all nodes in the tree that exist in the target forest.
   * New trees are marked as well.</p>
   *
   * @param parentIndex index in the target forest corresponding to the current parent node.
   * @param parentDepth depth in the target forest corresponding to the current parent node.
   * @return the index in the target forest such that the rows of subsequent nodes from index to (returned index - 1)
   *         were processed.
   */
  private int addOrMoveChildrenAndMarkUsedNodes(int parentIndex, int parentDepth) {
    // Index -1 with depth -1 denotes the super-root, whose row id is 0.
    long parent = parentIndex < 0 ? 0L : myTo.getRow(parentIndex);
    RowTree.Node parentNode = myCurrent.getNodeWithRowId(parent);
    assert parentNode != null : parent + " " + parentIndex + " " + myCurrent;
    RowTree.Node afterNode = null;
    int index = parentIndex + 1;
    while (index < myToSize) {
      int depth = myTo.getDepth(index);
      if (depth <= parentDepth)
        break;
      assert depth == parentDepth + 1 : depth + " " + parentDepth;
      long rowId = myTo.getRow(index);
      RowTree.Node node = myCurrent.getNodeWithRowId(rowId);
      if (node == null) {
        // the row doesn't exist in the "from" forest - add to the change list, add to the tree, and recurse into it
        node = myCurrent.insertNode(rowId, 1, parentNode, afterNode);
        assert myCurrent.getNodeWithRowId(rowId) == node : rowId + " " + node;
        int newIndex = myCurrent.appendForest(myTo, node, null, index, 1, myCurrentContainsRowPredicate);
        // After 0 means insert as the first child of parent.
        recordAdd(parent, getAfter(afterNode), createForest(node, newIndex - index + 1));
        index = newIndex;
      } else {
        node.addFlags(1);
        if (node.getParent() != parentNode) {
          // moved into this node from some other place
          myCurrent.moveNode(node, parentNode, afterNode);
          recordMove(parent, getAfter(afterNode), rowId);
        }
        // skip the subtree here, it is processed by the recursion below
        index = myTo.getSubtreeEnd(index);
      }
      // The next target child is placed after this one, so siblings end up in target order.
      afterNode = node;
    }
    // The second pass recurses into each child in target order. Each call returns the index just
    // past that child's subtree. If the parent has no children, the index stays at parentIndex +
    // 1.
    if (index > parentIndex + 1) {
      index = parentIndex + 1;
      while (index < myToSize) {
        int depth = myTo.getDepth(index);
        if (depth <= parentDepth)
          break;
        assert depth == parentDepth + 1 : depth + " " + parentDepth;
        index = addOrMoveChildrenAndMarkUsedNodes(index, parentDepth + 1);
      }
    }
    return index;
  }

  /**
   * There is one reusable buffer per depth. Fetching a buffer clears it, so its contents are valid
   * only until the next fetch at that depth.
   */
  private static LongArray getBuffer(int depth, List<LongArray> buffers) {
    while (buffers.size() <= depth) {
      buffers.add(new LongArray(MIN_BUFFER_SIZE));
    }

    LongArray array = buffers.get(depth);
    array.clear();
    return array;
  }

  /**
   * The temp arrays are reused on every call. recordAdd copies the rows out at once, in
   * AddAccumulator.set or addAll, before the next call clears them. maxSize only reserves
   * capacity.
   */
  private ArrayForest createForest(RowTree.Node node, int maxSize) {
    myTempRows.clear();
    myTempDepths.clear();
    myTempRows.ensureCapacity(maxSize);
    myTempDepths.ensureCapacity(maxSize);
    node.writeTo(myTempRows, myTempDepths, 0);
    return (new ArrayForest(myTempRows, myTempDepths, true));
  }

  /**
   * All deletions go into one remove change. Only the root row of each removed subtree is listed.
   */
  private void deleteUnmarkedNodes() {
    LongArray deleted = new LongArray();
    deleteUnmarkedNodes0(myCurrent.getSuperRoot(), deleted);
    if (!deleted.isEmpty())
      recordDelete(deleted);
  }

  private void deleteUnmarkedNodes0(RowTree.Node parentNode, LongArray deleted) {
    for (RowTree.Node n = parentNode.getFirstChild(); n != null; ) {
      // The next sibling is read before removal detaches n.
      RowTree.Node next = n.getNextSibling();
      if (!n.hasFlags(1)) {
        // An unmarked node has no marked descendants, because every target row was already moved
        // out. So the whole subtree can go.
        assert n.findFirstWithFlags(1) == null : n;
        deleted.add(n.getRowId());
        myCurrent.remove(n);
      } else {
        deleteUnmarkedNodes0(n, deleted);
      }
      n = next;
    }
  }

  /**
   * <p>Fixes ordering of children in the tree, traversing the target forest depth-first.</p>
   *
   * <p>For each parent, the order of its children in the tree is compared to the order in the target forest.
   * If they differ, the lcs of both child lists is computed and moves are recorded for the children outside of it;
   * if more children would have to be moved than stay in place, a single reorder is recorded instead.</p>
   *
   * @param parentIndex index in the target forest corresponding to the current parent node.
   * @param parentDepth depth in the target forest corresponding to the current parent node.
   * @return the index in the target forest such that the rows of subsequent nodes from index to (returned index - 1)
   *         were processed.
   */
  private int reorderChildren(int parentIndex, int parentDepth) {
    long parent = parentIndex < 0 ? 0L : myTo.getRow(parentIndex);
    RowTree.Node parentNode = myCurrent.getNodeWithRowId(parent);
    assert parentNode != null : parent + " " + parentIndex + " " + myCurrent;

    RowTree.Node node = parentNode.getFirstChild();

    // After the first two phases, a parent with no children in the tree has none in the target
    // either.
    if (node == null)
      return parentIndex + 1;

    // Rows are compared in lockstep only until the first mismatch. The loop still runs over all
    // children to count them and recurse.
    boolean reorderRequired = false;
    int index = parentIndex + 1;

    int childrenCount = 0;
    while (index < myToSize) {
      int depth = myTo.getDepth(index);
      if (depth <= parentDepth)
        break;
      assert depth == parentDepth + 1 : depth + " " + parentDepth;
      childrenCount++;

      if (!reorderRequired) {
        long expectedRow = myTo.getRow(index);
        long actualRow = node == null ? 0L : node.getRowId();
        node = node == null ? null : node.getNextSibling();
        if (expectedRow != actualRow)
          reorderRequired = true;
      }

      index = reorderChildren(index, depth);
    }

    if (!reorderRequired)
      return index;

    LongArray to = getBuffer(parentDepth + 1, myToChildrenBuffers);
    LongArray from = getBuffer(parentDepth+1, myFromChildrenBuffers);
    to.ensureCapacity(childrenCount);
    from.ensureCapacity(childrenCount);

    // from is in tree order and to is in target order. Both hold the same set of rows.
    parentNode.collectDirectChildren(from);
    index = collectDirectChildren(parentIndex, parentDepth, to);

    calculateMoves(parent, to, from);

    return index;
  }

  private int collectDirectChildren(int parentIndex, int parentDepth, LongCollector collector) {
    int index = parentIndex + 1;
    while (index < myToSize) {
      int depth = myTo.getDepth(index);
      if (depth <= parentDepth)
        break;
      assert depth == parentDepth + 1 : depth + " " + parentDepth;
      collector.add(myTo.getRow(index));
      index = myTo.getSubtreeEnd(index);
    }
    return index;
  }

  private void calculateMoves(long parent, LongArray to, LongArray from) {
    assert LongOpenHashSet.createFrom(to).equals(LongOpenHashSet.createFrom(from)) : parent + " " + from + " " + to;
    LongList lcs;
    try {
      // The LCS is the largest set of children already in the right relative order. They stay in
      // place and the rest are moved.
      lcs = LongLongestCommonSubsequence.getLcsForPermutation(from, to);
    } catch (Exception | StackOverflowError throwable) {
      logger.warn("Unexpected integers exception", throwable);
      recordReorder(parent, to);
      return;
    }
    // Example: from [a,b,c,d] and to [b,c,d,a] give LCS [b,c,d], so moved = 1 and a is moved after
    // d. Reversing four children gives an LCS of size 1 and moved = 3, so a single reorder is
    // recorded.
    int moved = to.size() - lcs.size();
    if (moved > 0) {
      if (moved > lcs.size()) {
        recordReorder(parent, to);
      } else {
        // The target order is walked with each non-LCS child moved after its target predecessor,
        // or after 0 if first. Consecutive moves merge in MoveAccumulator.
        long after = 0;
        LongIterator li = lcs.iterator();
        // 0 marks that the LCS is exhausted.
        long next = li.hasNext() ? li.nextValue() : 0;
        for (LongIterator ti : to) {
          if (ti.value() == next)
            next = li.hasNext() ? li.nextValue() : 0;
          else
            recordMove(parent, after, ti.value());
          after = ti.value();
        }
      }
    }
  }

  /**
   * Consecutive adds are batched. Switching to another change type flushes the pending batch
   * first, which keeps changes in order.
   */
  private void recordAdd(long under, long after, ArrayForest forest) {
    if (myAccumulator instanceof AddAccumulator)
      ((AddAccumulator)myAccumulator).add(under, after, forest);
    else
      setAccumulator(new AddAccumulator(under, after, forest));
  }

  private void recordMove(long under, long after, long row) {
    if (myAccumulator instanceof MoveAccumulator)
      ((MoveAccumulator)myAccumulator).move(under, after, row);
    else
      setAccumulator(new MoveAccumulator(under, after, row));
  }

  /**
   * The pending batch is flushed first so it precedes the removal.
   */
  private void recordDelete(LongArray deleted) {
    setAccumulator(EmptyAccumulator.EMPTY);
    deleted.sort();
    myChanges.add(ForestChange.remove(deleted));
  }

  private void recordReorder(long parent, LongList children) {
    // flush empties the accumulator, so it can be kept. Its next call starts a new batch. The
    // children are copied because the buffer is reused.
    myAccumulator.flush();
    myChanges.add(ForestChange.reorder(parent, LongArray.copy(children)));
  }
  
  private void setAccumulator(Accumulator a) {
    myAccumulator.flush();
    myAccumulator = a;
  }

  private static long getAfter(@Nullable RowTree.Node afterNode) {
    return afterNode == null ? 0 : afterNode.getRowId();
  }

  private static abstract class Accumulator {
    abstract void flush();
  }

  private static final class EmptyAccumulator extends Accumulator {
    private EmptyAccumulator() {
    }
    private static final EmptyAccumulator EMPTY = new EmptyAccumulator();
    @Override
    void flush() {
    }
  }

  /**
   * Merges adds under the same parent when the next forest goes right after the last top-level row
   * of the batch. Example: batch rows [x,y,z] with depths [0,1,0] have tail z, so a later add
   * under the same parent after z is appended.
   */
  private final class AddAccumulator extends Accumulator {
    private long myUnder;
    private long myAfter;
    private long myTailAfter;
    private WritableLongList myRows;
    private WritableIntList myDepths;

    public AddAccumulator(long under, long after, ArrayForest forest) {
      set(under, after, forest);
    }

    @Override
    void flush() {
      // myRows is null only after a flush, so a repeated flush adds nothing.
      if (myRows != null)
        myChanges.add(ForestChange.add(myUnder, myAfter, new ArrayForest(myRows, myDepths, true)));
      myUnder = 0;
      myAfter = 0;
      myTailAfter = 0;
      myRows = null;
      myDepths = null;
    }

    public void add(long under, long after, ArrayForest forest) {
      if (myUnder == under && myTailAfter == after && myRows != null) {
        myRows.addAll(forest.getRows());
        myDepths.addAll(forest.getDepths());
        setTailAfter();
      } else {
        flush();
        set(under, after, forest);
      }
    }

    private void set(long under, long after, ArrayForest forest) {
      assert forest.size() > 0 : forest;
      myUnder = under;
      myAfter = after;
      myRows = new LongArray(forest.getRows());
      myDepths = new IntArray(forest.getDepths());
      setTailAfter();
    }

    private void setTailAfter() {
      // Top-level rows of the batch have depth 0, since createForest writes from depth 0.
      int k = CommonUtil.lastIndexOf(myDepths, 0);
      assert k >= 0 : myDepths + " " + k;
      myTailAfter = myRows.get(k);
    }
  }

  /**
   * Merges moves under the same parent when each row goes right after the previously moved one.
   * Example: a after 0, then b after a, gives one move [a,b] after 0.
   */
  private final class MoveAccumulator extends Accumulator {
    private long myUnder;
    private long myAfter;
    private LongArray myMoved;

    public MoveAccumulator(long under, long after, long row) {
      set(under, after, row);
    }

    @Override
    void flush() {
      if (myMoved != null)
        myChanges.add(ForestChange.move(myUnder, myAfter, myMoved));
      myUnder = 0;
      myAfter = 0;
      myMoved = null;
    }

    public void move(long under, long after, long row) {
      if (myUnder == under && myMoved != null && myMoved.get(myMoved.size() - 1) == after) {
        myMoved.add(row);
      } else {
        flush();
        set(under, after, row);
      }
    }

    private void set(long under, long after, long row) {
      myUnder = under;
      myAfter = after;
      myMoved = LongArray.create(row);
    }
  }
}
