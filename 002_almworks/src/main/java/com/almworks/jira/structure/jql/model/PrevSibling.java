/*
 * Implements the previous-sibling relation over forest positions as two structural joins that
 * track the current tip, its parent and that parent's subtree end. evalInverse keeps a stack with
 * one sibling list per level, and pairs each related element that shares the tip's parent with the
 * tip or with every stored sibling. eval records pushed and related entries in one flat list, with
 * a bitset marking the pushed ones, a depth per entry and chunk start indexes per depth. When its
 * stack empties, eval hands these containers to an EvalStackIterable, whose StackSeq pairs each
 * marked entry with later unmarked entries of its depth that share its parent.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntProgression;
import com.almworks.integers.optimized.SameValuesIntList;
import com.almworks.jira.structure.util.IntPairIterable;
import com.almworks.jira.structure.util.IntPairIterator;
import com.almworks.jira.structure.util.IntUtils;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless relation used through the single PREV_SIBLING instance; match dispatches to the
 * onPrevSibling case.
 */
public class PrevSibling implements BinaryRelation {
  public static final PrevSibling PREV_SIBLING = new PrevSibling();

  private static final Logger log = LoggerFactory.getLogger(PrevSibling.class);

  private PrevSibling() {}

  public <R> R match(Cases<R> cases) {
    return cases.onPrevSibling.get();
  }

  public Sequence evalInverse(IntIterator X, IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      /** contains for each level an IntArray of siblings that are preceding matching Ys */
      LinkedList<IntArray> stack = Lists.newLinkedList();
      /** stack.peek() or null */
      IntArray topList;
      /** topList.getLast(0), if stack is not empty, or -1 */
      int tip = -1;
      /** parent of tip or Integer.MIN_VALUE */
      int tipParent = Integer.MIN_VALUE;
      /** context.subtreeEnd(tipParent) */
      int tipParentSubtreeEnd;

      protected boolean isStackEmpty() {
        return tip < 0;
      }

      protected int relevantSubtreeEnd() {
        return tipParentSubtreeEnd;
      }

      // Drops the top level and restores the tip from the last entry of the level below, or -1
      // when none is left.
      protected void pop(Acceptor acceptor) {
        stack.pop();
        topList = stack.peek();
        tip = topList == null ? -1 : topList.getLast(0);
        tipParent = tip >= 0 ? context.parent(tip) : Integer.MIN_VALUE;
        tipParentSubtreeEnd = context.subtreeEnd(tipParent);
      }

      // A p with the same parent as the tip joins the top list; any other parent opens a new
      // level, so each list holds siblings only.
      protected void push(int p, Acceptor acceptor) {
        int pParent = context.parent(p);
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

      // Elements with another parent yield nothing; in single mode only the nearest stored sibling
      // (the tip) is paired, otherwise every stored sibling is, after announcing their count via
      // prePush.
      protected void inRelation(int f, Acceptor acceptor) {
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

      protected void logState(int l, int r) {
        logState(PrevSibling.this, this, l, r, stack, Util.INTS_TO_SHORT_STRING);
      }
    };
  }


  /**
   * Unlike evalInverse, pairs are not emitted on the spot but collected and handed over as one
   * EvalStackIterable whenever the stack empties.
   */
  public Sequence eval(IntIterator X, IntIterator Y, final QueryContext context) {
    return new StructuralJoin(X, Y, context) {
      // eval stack is structured in chunks of levels (aka "depths")
      // each level corresponds to a group of nodes (siblings) that matched X and have a common parent

      {
        // The fields below have no initializers, so the values set here are not overwritten
        // afterwards.
        init();
      }

      // in fact this is a pair of (IntArray, BitSet) - pick elements by same index
      IntArray list;
      BitSet left;

      /** list values' depths */
      SameValuesIntList depths;

      /**
       * Indexes of chunk starts, grouped by depth.
       * First entry corresponds to depth = 0, second to depth = 1, etc.
       * Values in each collection are strictly increasing.
       */
      List<IntArray> starts;

      /** depth of the chunk currently built */
      int depth;

      int tip;
      int tipParent;
      int tipParentSubtreeEnd ;

      // Fresh containers are created rather than cleared, because pop has just handed the previous
      // ones to an EvalStackIterable that keeps reading them.
      void init() {
        list = new IntArray();
        left = new BitSet();
        depths = new SameValuesIntList();
        starts = Lists.newArrayList();
        depth = -1;
        tip = -1;
        tipParent = Integer.MIN_VALUE;
      }

      // depth is -1 exactly when no level is open, which is the state init() leaves behind.
      protected boolean isStackEmpty() {
        return depth < 0;
      }

      protected int relevantSubtreeEnd() {
        return tipParentSubtreeEnd;
      }

      protected void pop(Acceptor acceptor) {
        depth--;
        if (depth >= 0) {
          // The latest chunk at this depth runs up to the next entry of another depth, and its
          // last entry is the tip; for example, entries 0 and 1 at depth 0 followed by entry 2 at
          // depth 1 give starts[0] = [0], a next different index of 2 and a tipIdx of 1.
          int tipIdx = depths.getNextDifferentValueIndex(starts.get(depth).getLast(0)) - 1;
          assert tipIdx >= 0 : this;
          tip = list.get(tipIdx);
          tipParent = context.parent(tip);
          tipParentSubtreeEnd = context.subtreeEnd(tipParent);
        } else {
          // The outermost level has closed, so everything collected so far is passed on as one
          // result before the state is reset.
          acceptor.push(new EvalStackIterable(context, list, left, depths, starts, acceptor.isSingle(), myLoggingOn));
          init();
        }
      }


      // Depth grows only when the parent changes, so a push after a pop can reuse the depth of the
      // popped entry and continue its run; a chunk is therefore a run of equal depth, and it may
      // mix entries under different parents.
      protected void push(int p, Acceptor acceptor) {
        int pParent = context.parent(p);
        if (pParent != tipParent) {
          depth++;
        }
        int newIdx = list.size(); // index where the new entry is inserted
        list.add(p);
        left.set(newIdx);
        depths.add(depth);
        // A new chunk start is recorded only where the run of equal depths breaks.
        if (newIdx == 0 || depth != depths.get(newIdx - 1)) {
          add(starts, depth, newIdx);
        }
        tip = p;
        tipParent = pParent;
        tipParentSubtreeEnd = context.subtreeEnd(tipParent);
      }

      // Appends value to the array for idx, creating that array when idx equals the list size;
      // depths are entered one step at a time, so idx never skips ahead.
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

      // Related entries are stored without a left bit, so StackSeq later treats them as right-hand
      // partners rather than as starting points.
      protected void inRelation(int f, Acceptor acceptor) {
        int pParent = context.parent(f);
        if (pParent == tipParent) {
          int newIdx = list.size(); // index where the new entry is inserted
          list.add(f);
          depths.add(depth);
          assert newIdx > 0 : toDetailedString();
          // After a pop the depth is lower than that of the previous entry, so this entry opens a
          // new chunk at an existing depth.
          if (depth != depths.get(newIdx - 1)) {
            assert starts.size() > depth : toDetailedString();
            starts.get(depth).add(newIdx);
          }
        }
      }

      protected void logState(int l, int r) {
        int listSize = list == null ? 0 : list.size();
        logState(PrevSibling.this, this, l, r,
          IntProgression.arithmetic(0, listSize), new StackElementToString(), "\n");
      }

      public String toDetailedString() {
        return this + " " + Joiner.on("\n").join(Util.iterableOnce(new StackElementToString().transform(new IntProgression.ArithmeticIterator(0, 1, list.size()))));
      }

      // The first call prepends a header with tip, parent, depth and the chunk starts per depth;
      // each row shows the list value, a "*" when its left bit is set, and its depth.
      class StackElementToString extends La<IntIterator, String> {
        boolean first = true;
        public String la(IntIterator ii) {
          String s = "";
          if (first) {
            first = false;
            StringBuilder sb = new StringBuilder();
            sb.append("tip = ").append(tip).append(" tipParent = ").append(tipParent).append(" depth = ").append(depth).append("\n");
            for (int i = 0; i < starts.size(); i++) {
              IntArray startsArray = starts.get(i);
              IntUtils.append(sb.append(i).append(" "), startsArray).append("\n");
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
   * Holds the containers handed over by pop; each call to iterator() starts a new StackSeq over
   * the same data.
   */
  private static class EvalStackIterable implements IntPairIterable {
    private final QueryContext myContext;
    private final IntArray myList;
    private final BitSet myLeft;
    private final SameValuesIntList myDepths;
    private final List<IntArray> myChunkStarts;
    private final boolean mySingle;
    private final boolean myLoggingOn;

    public EvalStackIterable(QueryContext context, IntArray list, BitSet left, SameValuesIntList depths, List<IntArray> chunkStarts, boolean single, boolean loggingOn)
    {
      myContext = context;
      myList = list;
      myLeft = left;
      myDepths = depths;
      myChunkStarts = chunkStarts;
      mySingle = single;
      myLoggingOn = loggingOn;
    }

    @Override
    @NotNull
    public IntPairIterator iterator() {
      StackSeq ss = new StackSeq();
      if (myLoggingOn)
        log.trace("PS.SS " + Sequences.debugId(ss));
      return new SequencePairIterator(ss);
    }

    /**
     * myIdxL walks the set bits of left; myIdxR walks clear bits after it, within the chunks of
     * L's depth, whose current chunk index and end are cached.
     */
    private class StackSeq extends BaseSequence {
      private int myIdxL = -1;
      private int myIdxR = -1;
      private int myParentL = -1;
      private int myDepthL = -1;
      private int myCurChunkIdxR;
      private int myCurChunkEndR;

      /**
       * The first call has no left element yet, so it goes straight to advanceLeft; right scanning
       * then starts again from each new left index.
       */
      public boolean advance(Acceptor acceptor) {
        // in single mode only the first right match for each left element is reported
        boolean skipAdvanceRight = myIdxL < 0 || mySingle;
        while (skipAdvanceRight || !advanceRight()) {
          skipAdvanceRight = false;
          if (!advanceLeft())
            return false;
          myIdxR = myIdxL;
          myCurChunkIdxR = 0;
          myCurChunkEndR = -1;
        }
        acceptor.push(myList.get(myIdxL), myList.get(myIdxR));
        return true;
      }

      /**
       * Looks for the next unmarked entry after myIdxR that lies inside some chunk of L's depth,
       * jumping to the start of the next chunk when a candidate falls into a gap.
       */
      private boolean advanceRight() {
        int nextRCandidate = myIdxR + 1;
        IntArray chunkStarts = myChunkStarts.get(myDepthL);
        int nChunks = chunkStarts.size();
        int nextR;
        while (true) {
          nextR = myLeft.nextClearBit(nextRCandidate);
          if (nextR < 0)
            return false;
          if (nextR < myCurChunkEndR)
            break;
          // Searches only from the cached chunk index onward, since candidates never move
          // backwards.
          myCurChunkIdxR = chunkStarts.binarySearch(nextR, myCurChunkIdxR, nChunks);
          if (myCurChunkIdxR >= 0)
            break;
          // Turns the -(insertion point)-1 result into the chunk that starts before nextR; for
          // starts [0, 5, 9] and nextR = 7 the result -3 becomes 1, the chunk starting at 5.
          myCurChunkIdxR = -myCurChunkIdxR - 1 - 1;
          if (myCurChunkIdxR < 0) {
            assert false : myCurChunkIdxR + " " + chunkStarts;
            continue;
          }
          int chunkStart = chunkStarts.get(myCurChunkIdxR);
          myCurChunkEndR = myDepths.getNextDifferentValueIndex(chunkStart);
          // A negative index means the run of this depth lasts to the end of the list.
          if (myCurChunkEndR < 0) {
            myCurChunkEndR = myList.size();
          }
          if (nextR < myCurChunkEndR)
            break;
          if (myCurChunkIdxR + 1 >= nChunks)
            return false;
          nextRCandidate = chunkStarts.get(myCurChunkIdxR + 1);
        }
        // Chunks may mix entries under different parents, so the parent is checked again before
        // accepting nextR.
        if (inSameLineAsL(nextR)) {
          myIdxR = nextR;
        } else {
          return false;
        }
        if (myLoggingOn)
          log.trace(this + " adv R");
        return true;
      }

      private boolean inSameLineAsL(int idx) {
        // The size bound is needed because nextClearBit can return an index past the last entry.
        return idx < myList.size() && myContext.parent(myList.get(idx)) == myParentL;
      }

      /**
       * Only marked (pushed) entries can be left elements; their parent and depth are cached for
       * the right scan.
       */
      private boolean advanceLeft() {
        int nextL = myLeft.nextSetBit(myIdxL + 1);
        if (nextL < 0)
          return false;
        myIdxL = nextL;
        myParentL = myContext.parent(myList.get(nextL));
        myDepthL = myDepths.get(nextL);
        if (myLoggingOn)
          log.trace(this + " adv L");
        return true;
      }

      public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(super.toString()).append(" @(").append(myIdxL).append(", ").append(myIdxR).append(") ")
          .append("parentL = ").append(myParentL).append(" ").append(myCurChunkIdxR).toString();
      }
    }
  }
}
