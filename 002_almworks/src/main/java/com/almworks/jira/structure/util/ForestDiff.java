/*
 * Computes an ordered list of forest changes that turns a source forest into a target forest,
 * working on a mutable indexed copy of the source. It runs three passes. The first walks the
 * target top-down, inserting missing subtrees, moving existing rows under their target parent and
 * flagging them as used. The second deletes unflagged subtrees. The third fixes sibling order,
 * using a longest common subsequence to keep moves few. Consecutive adds or moves that chain on
 * from one another are merged by an accumulator into single changes before they are appended.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongestCommonSubsequence;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.util.IndexedRowTree;
import com.almworks.jira.structure.api.util.RowTree;
import com.carrotsearch.hppc.predicates.LongPredicate;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates a list of changes that transform one forest into another; changes are computed
 * in such a way that applying them in order of occurrence mutates a forest equal to the target one.
 * @see com.almworks.jira.structure.api.forest.raw.Forest
 * @see ForestChange
 * @see #diff(com.almworks.jira.structure.api.forest.raw.Forest, com.almworks.jira.structure.api.forest.raw.Forest) 
 */
public class ForestDiff {
  private static final Logger logger = LoggerFactory.getLogger(ForestDiff.class);

  private final static int MIN_BUFFER_SIZE = 64;

  private final Forest myFrom;
  private final Forest myTo;
  private final int myToSize;

  private ArrayList<ForestChange> myChanges;

  // these fields are mutable during diff calculation
  private IndexedRowTree myCurrent;
  private LongPredicate myCurrentContainsRowPredicate;
  @NotNull
  private Accumulator myAccumulator = EmptyAccumulator.EMPTY;

  private List<LongArray> myToChildrenBuffers = new ArrayList<LongArray>();
  private List<LongArray> myFromChildrenBuffers = new ArrayList<LongArray>();
  private LongArray myTempRows = new LongArray();
  private IntArray myTempDepths = new IntArray();

  /**
   * Takes the target first and the source second, the reverse of diff(from, to), so swapping the
   * arguments yields the opposite transformation.
   */
  public ForestDiff(Forest to, Forest from) {
    myTo = to;
    myFrom = from;
    myToSize = to.size();
  }

  public static List<ForestChange> diff(Forest from, Forest to) {
    return new ForestDiff(to, from).getDiff();
  }

  /**
   * Applies the changes in list order to the copy made from f and returns that copy.
   */
  public static ArrayForest apply(Forest f, List<ForestChange> changes) {
    ArrayForest r = f.copy();
    for (ForestChange change : changes)
      change.apply(r);
    return r;
  }

  /**
   * The result is computed on the first call and cached, and every later call returns the same
   * list. calculateDiff cannot run twice anyway, because its finally block discards the working
   * buffers.
   */
  public synchronized List<ForestChange> getDiff() {
    if (myChanges == null)
      calculateDiff();
    return myChanges;
  }

  private void calculateDiff() {
    myChanges = new ArrayList<ForestChange>();
    myCurrent = IndexedRowTree.create(myFrom);
    // The predicate is true for rows not yet present in the current tree; it is passed to
    // appendForest when a target subtree is copied in.
    myCurrentContainsRowPredicate = value -> !myCurrent.hasRow(value);
    try {
      // The order of the passes matters. Adds and moves go first so that every kept row is flagged
      // before deletion. Deletion goes before reordering so that each parent's current children
      // equal its target children as a set, which calculateMoves asserts. The final setAccumulator
      // flushes any pending add or move.
      addOrMoveChildrenAndMarkUsedNodes(-1, -1);
      deleteUnmarkedNodes();
      reorderChildren(-1, -1);
      setAccumulator(EmptyAccumulator.EMPTY);
    } finally {
      myCurrent = null;
      myCurrentContainsRowPredicate = null;
      myToChildrenBuffers = null;
      myFromChildrenBuffers = null;
      myTempRows = null;
      myTempDepths = null;
    }
  }

  /**
   * Handles the direct children of the target row at parentIndex, where -1 stands for the top
   * level under row 0. It returns the index just past that parent's subtree in the target.
   */
  private int addOrMoveChildrenAndMarkUsedNodes(int parentIndex, int parentDepth) {
    long parent = parentIndex < 0 ? 0 :  myTo.getRow(parentIndex);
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
        // insert: a node with rowId doesn't exist in the current tree, so add it with its subtree
        node = myCurrent.insertNode(rowId, 1, parentNode, afterNode);
        assert myCurrent.getNodeWithRowId(rowId) == node : rowId + " " + node;
        // Copies the remaining target subtree under the new node and returns the index where it
        // ended; newIndex - index + 1 bounds the node count captured by createForest.
        int newIndex = myCurrent.appendForest(myTo, node, null, index, 1, myCurrentContainsRowPredicate);
        recordAdd(parent, getAfter(afterNode), createForest(node, newIndex - index + 1));
        index = newIndex;
      } else {
        // move: a node with rowId exists in the node tree

        // mark node as used by setting its flag
        node.addFlags(1);

        if (node.getParent() != parentNode) {
          // not at the correct position, so move
          myCurrent.moveNode(node, parentNode, afterNode);
          recordMove(parent, getAfter(afterNode), rowId);
        }
        // Skips the whole target subtree here; the rows inside it are handled by the recursion
        // below.
        index = myTo.getSubtreeEnd(index);
      }
      afterNode = node;
    }
    // The second pass recurses into every child, including ones just inserted. When the parent had
    // no children, it is skipped and the method returns parentIndex + 1.
    if (index > parentIndex + 1) {
      // recurse into children
      for (index = parentIndex + 1; index < myToSize; ) {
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
   * Keeps one reusable array per depth and grows the list on demand; for example, depth 2 with one
   * buffer present adds two arrays. The returned array is always cleared.
   */
  private static LongArray getBuffer(int depth, List<LongArray> buffers) {
    while (buffers.size() <= depth)
      buffers.add(new LongArray(MIN_BUFFER_SIZE));
    LongArray array = buffers.get(depth);
    array.clear();
    return array;
  }

  /**
   * The temporary arrays are reused on every call. This works because AddAccumulator copies the
   * rows and depths it receives, so the next call cannot overwrite a recorded change.
   */
  private ArrayForest createForest(RowTree.Node node, int maxSize) {
    myTempRows.clear();
    myTempDepths.clear();
    myTempRows.ensureCapacity(maxSize);
    myTempDepths.ensureCapacity(maxSize);
    node.writeTo(myTempRows, myTempDepths, 0);
    return new ArrayForest(myTempRows, myTempDepths, true);
  }

  /**
   * Every removed subtree root from the whole tree goes into a single sorted remove change.
   */
  private void deleteUnmarkedNodes() {
    LongArray deleted = new LongArray();
    deleteUnmarkedNodes0(myCurrent.getSuperRoot(), deleted);
    if (!deleted.isEmpty())
      recordDelete(deleted);
  }

  private void deleteUnmarkedNodes0(final RowTree.Node parentNode, LongArray deleted) {
    // next is read before the removal because removing n unlinks it. Only the root of an unflagged
    // subtree is recorded, and the assert relies on the first pass having moved every used row out
    // from under unused ones.
    for (RowTree.Node n = parentNode.getFirstChild(), next; n != null; n = next) {
      next = n.getNextSibling();
      if (!n.hasFlags(1)) {
        assert n.findFirstWithFlags(1) == null : n;
        deleted.add(n.getRowId());
        myCurrent.remove(n);
      } else {
        deleteUnmarkedNodes0(n, deleted);
      }
    }
  }

  /**
   * Recurses into each target child first, so reorders deeper down are recorded before this
   * parent's reorder. It compares the target order with the current siblings only until the first
   * mismatch. A parent with no current children returns parentIndex + 1.
   */
  private int reorderChildren(int parentIndex, int parentDepth) {
    long parent = parentIndex < 0 ? 0 : myTo.getRow(parentIndex);
    RowTree.Node parentNode = myCurrent.getNodeWithRowId(parent);
    assert parentNode != null : parent + " " + parentIndex + " " + myCurrent;
    RowTree.Node node = parentNode.getFirstChild();
    if (node == null) {
      return parentIndex + 1;
    }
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
        // Running out of current siblings reads as row 0, which forces a mismatch against any
        // nonzero target row.
        long actualRow = node == null ? 0 : node.getRowId();
        node = node == null ? null : node.getNextSibling();
        if (expectedRow != actualRow)
          reorderRequired = true;
      }
      index = reorderChildren(index, depth);
    }
    if (!reorderRequired)
      return index;

    // The buffers are fetched only after the recursive calls have finished with them.
    LongArray to = getBuffer(parentDepth + 1, myToChildrenBuffers);
    LongArray from = getBuffer(parentDepth + 1, myFromChildrenBuffers);
    to.ensureCapacity(childrenCount);
    from.ensureCapacity(childrenCount);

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

  /**
   * Rows in the longest common subsequence of the current order and the target order stay where
   * they are; each other row is moved after its target predecessor. For example, from [b,c,d,a] to
   * [a,b,c,d] the subsequence is [b,c,d], so a single move places a first.
   */
  private void calculateMoves(long parent, LongArray to, LongArray from) {
    assert (LongOpenHashSet.createFrom(to).equals(LongOpenHashSet.createFrom(from))) : parent + " " + from + " " + to;

    LongList lcs;
    try {
      lcs = LongLongestCommonSubsequence.getLcsForPermutation(from, to);
    } catch (Exception | StackOverflowError throwable) {
      logger.warn("Unexpected integers exception", throwable);
      recordReorder(parent, to);
      return;
    }

    int moved = to.size() - lcs.size();
    if (moved > 0) {
      // When more rows would move than stay, a single reorder is emitted instead. For example,
      // [d,c,b,a] to [a,b,c,d] keeps one row and would need three moves.
      if (moved > lcs.size()) {
        recordReorder(parent, to);
        return;
      }

      // move minimal number of nodes to necessary positions
      long after = 0L;
      LongIterator li = lcs.iterator();
      // next becomes 0 once the subsequence is exhausted, and after = 0 means the first position
      // under the parent.
      long next = li.hasNext() ? li.nextValue() : 0L;
      WritableLongListIterator iterator = to.iterator();
      while (iterator.hasNext()) {
        LongIterator ti = iterator.next();
        if (ti.value() == next) {
          next = li.hasNext() ? li.nextValue() : 0L;
        } else {
          recordMove(parent, after, ti.value());
        }
        after = ti.value();
      }
    }
  }

  /**
   * A new add merges into a pending add when it continues it; any other pending accumulator is
   * flushed first, which keeps the changes in order.
   */
  private void recordAdd(long under, long after, ArrayForest forest) {
    if (myAccumulator instanceof AddAccumulator) {
      ((AddAccumulator) myAccumulator).add(under, after, forest);
    } else {
      setAccumulator(new AddAccumulator(under, after, forest));
    }
  }

  private void recordMove(long under, long after, long row) {
    if (myAccumulator instanceof MoveAccumulator) {
      ((MoveAccumulator) myAccumulator).move(under, after, row);
    } else {
      setAccumulator(new MoveAccumulator(under, after, row));
    }
  }

  /**
   * Flushes any pending add or move before appending the removal, so the recorded order matches
   * the order of the operations.
   */
  private void recordDelete(LongArray deleted) {
    setAccumulator(EmptyAccumulator.EMPTY);
    deleted.sort();
    myChanges.add(ForestChange.remove(deleted));
  }

  /**
   * Flushing leaves the current accumulator in place but empty; its null rows force the next
   * record of the same kind to start fresh.
   */
  private void recordReorder(long parent, LongList children) {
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
    private EmptyAccumulator() {}
    private static final EmptyAccumulator EMPTY = new EmptyAccumulator();
    @Override
    void flush() {
    }
  }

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
      if (myRows != null) {
        myChanges.add(ForestChange.add(myUnder, myAfter, new ArrayForest(myRows, myDepths, true)));
      }
      myUnder = 0;
      myAfter = 0;
      myTailAfter = 0;
      myRows = null;
      myDepths = null;
    }

    public void add(long under, long after, ArrayForest forest) {
      // Merges only when the add is under the same parent and placed after the last top-level row
      // already accumulated. For example, X after A and then Y after X under P become one add of
      // [X,Y] after A.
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

    /**
     * The last entry at depth 0 is the row that a following sibling add would name as its after.
     */
    private void setTailAfter() {
      // last top-level item
      int k = Util.lastIndexOf(myDepths, 0);
      assert k >= 0 : myDepths + " " + k;
      myTailAfter = myRows.get(k);
    }
  }

  private final class MoveAccumulator extends Accumulator {
    private long myUnder;
    private long myAfter;
    private LongArray myMoved;

    public MoveAccumulator(long under, long after, long row) {
      set(under, after, row);
    }

    void flush() {
      if (myMoved != null)
        myChanges.add(ForestChange.move(myUnder, myAfter, myMoved));
      myUnder = 0;
      myAfter = 0;
      myMoved = null;
    }

    public void move(long under, long after, long row) {
      // Merges when the move is under the same parent and placed right after the last moved row.
      // For example, moving a after x and then b after a becomes one move of [a,b] after x.
      if (myUnder == under && myMoved != null && myMoved.get(myMoved.size() - 1) == after) {
        myMoved.add(row);
      } else {
        flush();
        set(under, after, row);
      }
    }

    private void set(long under, long after, long row) {
      this.myUnder = under;
      this.myAfter = after;
      this.myMoved = LongArray.create(row);
    }
  }
}
