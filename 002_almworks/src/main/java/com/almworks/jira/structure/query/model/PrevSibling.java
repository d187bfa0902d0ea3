/*
 * Implements the previous-sibling relation as a singleton BinaryRelation. Each evaluation
 * direction builds a StructuralJoin that keeps a stack of sibling groups, driven through push, pop
 * and inRelation. Push records an element and opens a new level when its parent differs from the
 * current tip's parent, and inRelation accepts an element only if it shares the tip's parent.
 * evalInverse emits pairs as soon as they are found. eval instead buffers pushed and accepted
 * elements with their levels and, once its stack empties, hands the buffer to EvalStackIterable,
 * which walks it lazily to produce the pairs.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIntIterable;
import com.almworks.integers.IntIntIterator;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.integers.IntProgression;
import com.almworks.integers.IntSameValuesList;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrevSibling implements BinaryRelation {
  /**
   * The only instance, since the constructor is private.
   */
  public static final PrevSibling PREV_SIBLING = new PrevSibling();

  private static final Logger log = LoggerFactory.getLogger(PrevSibling.class);

  private PrevSibling() {
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onPrevSibling.get();
  }

  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      // Each array is one run of consecutively pushed siblings that share a parent, and the head
      // of the list is the current run. Tip is the last element of that run, or -1 when the stack
      // is empty.
      LinkedList<IntArray> stack = Lists.newLinkedList();
      IntArray topList;
      int tip = -1;
      int tipParent = Integer.MIN_VALUE;
      int tipParentSubtreeEnd;

      @Override
      protected boolean isStackEmpty() {
        return tip < 0;
      }

      @Override
      protected int relevantSubtreeEnd() {
        return tipParentSubtreeEnd;
      }

      @Override
      protected void pop(Sequence.Acceptor acceptor) {
        // Popping drops the whole top sibling group. The tip, its parent and that parent's subtree
        // end are then reloaded from the group beneath, or reset when no group remains.
        stack.pop();
        topList = stack.peek();
        tip = topList == null ? -1 : topList.getLast(0);
        tipParent = tip >= 0 ? context.parent(tip) : Integer.MIN_VALUE;
        tipParentSubtreeEnd = context.subtreeEnd(tipParent);
      }

      @Override
      protected void push(int p, Sequence.Acceptor acceptor) {
        int pParent = context.parent(p);
        // A sibling of the tip extends the current group, while any other parent starts a new
        // group on top, so each group holds elements of a single parent.
        if (pParent == tipParent) {
          topList.add(p);
        } else {
          topList = IntArray.create(p);
          stack.push(topList);
        }
        tip = p;
        tipParent = pParent;
        tipParentSubtreeEnd = context.subtreeEnd(tipParent);
      }

      @Override
      protected void inRelation(int f, Sequence.Acceptor acceptor) {
        // An element whose parent matches the tip's is paired with every member of the current
        // group, i.e. the siblings pushed before it; a single-result acceptor gets only the tip.
        // Pairs are emitted as (element, pushed sibling), the reverse order of eval.
        if (context.parent(f) == tipParent) {
          if (acceptor.isSingle()) {
            acceptor.push(f, tip);
          } else {
            acceptor.prePush(topList.size());
            for (IntIterator pi : topList) {
              acceptor.push(f, pi.value());
            }
          }
        }
      }

      @Override
      protected void logState(int l, int r) {
        logState(PrevSibling.this, this, l, r, stack, Util.INTS_TO_SHORT_STRING);
      }
    };
  }

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, final QueryContext context) {
    // we only know the X element after some Y elements, and next X element can start from any depth,
    // so we keep track of Y pushes, and their depths, and also the list of indices where we have Y elements on each depth
    return new StructuralJoin(X, Y, context) {
      {
        init();
      }

      // Holds every recorded entry in order: pushed elements have their bit set in left, and
      // elements accepted by inRelation have it clear. The depths list stores each entry's stack
      // level, so equal consecutive levels form runs.
      IntArray list;
      BitSet left;
      IntSameValuesList depths;
      List<IntArray> starts; // i-th array contains the indices in list where a run of depth i starts
      // Current stack level, or -1 when the stack is empty; push raises it when the parent changes
      // and pop lowers it.
      int depth;

      int tip;
      int tipParent;
      int tipParentSubtreeEnd;

      void init() {
        list = new IntArray();
        left = new BitSet();
        depths = new IntSameValuesList();
        starts = Lists.newArrayList();
        depth = -1;
        tip = -1;
        tipParent = Integer.MIN_VALUE;
      }

      @Override
      protected boolean isStackEmpty() {
        return depth < 0;
      }

      @Override
      protected int relevantSubtreeEnd() {
        return tipParentSubtreeEnd;
      }

      @Override
      protected void pop(Sequence.Acceptor acceptor) {
        depth--;
        if (depth >= 0) {
          // After stepping down a level, the tip is the last entry of the most recent run at that
          // level. For example, if that run starts at 4 and the level changes at 7, tipIdx is 6. A
          // deeper run always follows that run, because the popped level was filled after it, so
          // the index exists.
          int tipIdx = depths.getNextDifferentValueIndex(starts.get(depth).getLast(0)) - 1;
          assert tipIdx >= 0 : this;
          tip = list.get(tipIdx);
          tipParent = context.parent(tip);
          tipParentSubtreeEnd = context.subtreeEnd(tipParent);
        } else {
          // When the last level is popped, the buffers are handed to the iterable as they are.
          // init then allocates new ones rather than clearing them, because the iterable keeps
          // reading the handed-over objects.
          acceptor.push(new EvalStackIterable(context, list, left, depths, starts, acceptor.isSingle(), myLoggingOn));
          init();
        }
      }

      @Override
      protected void push(int p, Sequence.Acceptor acceptor) {
        int pParent = context.parent(p);
        // Only a change of parent opens a new level, so siblings of the tip stay at the current
        // depth.
        if (pParent != tipParent) {
          depth++;
        }
        int newIdx = list.size();
        list.add(p);
        left.set(newIdx);
        depths.add(depth);
        // A run starts at index 0 or wherever the level differs from the previous entry; its index
        // is recorded in starts under this level.
        if (newIdx == 0 || depth != depths.get(newIdx - 1)) {
          add(starts, depth, newIdx);
        }
        tip = p;
        tipParent = pParent;
        tipParentSubtreeEnd = context.subtreeEnd(tipParent);
      }

      // Appends value to the array at position idx, creating that array when idx equals the
      // current size; levels are added one at a time, so a larger gap is not expected.
      private void add(List<IntArray> list, int idx, int value) {
        IntArray array;
        if (list.size() > idx) {
          array = list.get(idx);
        } else {
          assert list.size() == idx : toDetailedString();
          array = new IntArray();
          list.add(array);
        }
        array.add(value);
      }

      @Override
      protected void inRelation(int f, Sequence.Acceptor acceptor) {
        // A sibling of the tip is recorded with its left bit clear at the current level. A push
        // always precedes this, so the list is not empty, and a run start is noted if the previous
        // entry was at another level.
        if (context.parent(f) == tipParent) {
          int newIdx = list.size();
          list.add(f);
          depths.add(depth);
          assert newIdx > 0 : toDetailedString();
          if (depth != depths.get(newIdx - 1)) {
            assert starts.size() > depth : toDetailedString();
            starts.get(depth).add(newIdx);
          }
        }
      }

      @Override
      protected void logState(int l, int r) {
        int listSize = list == null ? 0 : list.size();
        logState(PrevSibling.this, this, l, r, IntProgression.range(listSize), new StackElementToString(), "\n");
      }

      public String toDetailedString() {
        return this + " " + Joiner.on("\n").join(
          Util.iterableOnce(new StackElementToString().transform(IntIterators.range(list.size()))));
      }

      // Formats one buffer entry per call as its value, a star for pushed entries, and its level.
      // The first call also prefixes the tip, parent, depth and each level's run starts.
      class StackElementToString extends La<IntIterator, String> {
        boolean first = true;
        @Override
        public String la(IntIterator ii) {
          String s = "";
          if (first) {
            first = false;
            StringBuilder sb = new StringBuilder();
            sb.append("tip = ").append(tip)
              .append(" tipParent = ").append(tipParent)
              .append(" depth = ").append(depth).append("\n");
            for (int i = 0; i < starts.size(); i++) {
              IntArray startsArray = starts.get(i);
              IntCollections.append(sb.append(i).append(" "), startsArray).append("\n");
            }
            s += sb;
          }
          int i = ii.value();
          s += String.format("%4d %s %d", list.get(i), left.get(i) ? "*" : " ", depths.get(i));
          return s;
        }
      }
    };
  }

  /**
   * Wraps one finished buffer, and every iterator call creates a fresh StackSeq cursor, so the
   * buffer can be walked more than once.
   */
  private static class EvalStackIterable implements IntIntIterable {
    private final QueryContext myContext;
    private final IntArray myList;
    private final BitSet myLeft;
    private final IntSameValuesList myDepths;
    private final List<IntArray> myChunkStarts;
    private final boolean mySingle;
    private final boolean myLoggingOn;

    public EvalStackIterable(QueryContext context, IntArray list, BitSet left, IntSameValuesList depths,
      List<IntArray> chunkStarts, boolean single, boolean loggingOn)
    {
      myContext = context;
      myList = list;
      myLeft = left;
      myDepths = depths;
      myChunkStarts = chunkStarts;
      mySingle = single;
      myLoggingOn = loggingOn;
    }

    @NotNull
    @Override
    public IntIntIterator iterator() {
      StackSeq ss = new StackSeq();
      if (myLoggingOn) log.trace("PS.SS " + Sequences.debugId(ss));
      return new SequencePairIterator(ss);
    }

    /**
     * Cursor that pairs each pushed entry L with later accepted entries R at L's level that have
     * L's parent, emitting (L value, R value).
     */
    private class StackSeq extends Sequence.BaseSequence {
      private int myIdxL = -1;
      private int myIdxR = -1;
      private int myParentL = -1;
      private int myDepthL = -1;
      private int myCurChunkIdxR;
      private int myCurChunkEndR;

      @Override
      public boolean advance(Acceptor acceptor) {
        // The right side is skipped before the first left entry is chosen, and always in single
        // mode, so single mode yields at most one pair per left entry: its first match. Otherwise
        // R keeps advancing from its last position until it fails; only then does L move on, with
        // R restarting at L's index.
        for (boolean skipAdvanceRight = myIdxL < 0 || mySingle; skipAdvanceRight || !advanceRight(); skipAdvanceRight = false) {
          if (!advanceLeft())
            return false;
          myIdxR = myIdxL;
          myCurChunkIdxR = 0;
          myCurChunkEndR = -1;
        }
        acceptor.push(myList.get(myIdxL), myList.get(myIdxR));
        return true;
      }

      private boolean advanceRight() {
        int nextRCandidate = myIdxR + 1;
        IntArray chunkStarts = myChunkStarts.get(myDepthL);
        int nChunks = chunkStarts.size();
        int nextR;
        for (;;) {
          // Candidates are entries not pushed, i.e. clear bits in left; the result can equal the
          // list size, which inSameLineAsL rejects.
          nextR = myLeft.nextClearBit(nextRCandidate);
          if (nextR < 0)
            return false;
          // No search is needed while the candidate stays inside the run already known to be at
          // L's level.
          if (nextR < myCurChunkEndR)
            break;
          // Searches the run starts of L's level. A miss gives the run beginning before nextR:
          // with starts [0, 5, 9] and nextR 7 the search returns -3, and -(-3)-1-1 is 1, the run
          // at 5.
          myCurChunkIdxR = chunkStarts.binarySearch(nextR, myCurChunkIdxR, nChunks);
          if (myCurChunkIdxR < 0) {
            // index of the chunk that contains nextR
            myCurChunkIdxR = -myCurChunkIdxR - 1 - 1;
            if (myCurChunkIdxR < 0) {
              assert false : myCurChunkIdxR + " " + chunkStarts;
              continue;
            }
            int chunkStart = chunkStarts.get(myCurChunkIdxR);
            myCurChunkEndR = myDepths.getNextDifferentValueIndex(chunkStart);
            // A run reaching the end of the list has no next different index, so the list size
            // serves as its end.
            if (myCurChunkEndR < 0)
              myCurChunkEndR = myList.size();
            if (nextR < myCurChunkEndR)
              break;
          } else {
            break;
          }
          // The candidate lies beyond its run, in a stretch at another level, so the scan resumes
          // at the next run of L's level, or stops when none is left.
          if (myCurChunkIdxR + 1 >= nChunks)
            return false;
          nextRCandidate = chunkStarts.get(myCurChunkIdxR + 1);
        }
        // The first candidate at L's level with a different parent ends the search for this L.
        if (inSameLineAsL(nextR)) {
          myIdxR = nextR;
          if (myLoggingOn) log.trace(this + " adv R");
          return true;
        } else {
          return false;
        }
      }

      private boolean inSameLineAsL(int idx) {
        return idx < myList.size() && myContext.parent(myList.get(idx)) == myParentL;
      }

      private boolean advanceLeft() {
        // Each pushed entry becomes L in list order, and its parent and level decide which R
        // entries can match it.
        int nextL = myLeft.nextSetBit(myIdxL + 1);
        if (nextL < 0)
          return false;
        myIdxL = nextL;
        myParentL = myContext.parent(myList.get(nextL));
        myDepthL = myDepths.get(nextL);
        if (myLoggingOn) log.trace(this + " adv L");
        return true;
      }

      @Override
      public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(super.toString()).append(" @(").append(myIdxL).append(", ").append(myIdxR).append(") ")
          .append("parentL = ").append(myParentL).append(" ").append(myCurChunkIdxR).toString();
      }
    }

  }
}
