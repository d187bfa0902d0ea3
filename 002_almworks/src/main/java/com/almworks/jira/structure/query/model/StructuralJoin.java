/*
 * Merge-join over two increasing int streams, one step per advance call: each step pops the
 * subclass's stack, pushes the next X value, or relates the next Y value, and the subclass hooks
 * send results to the acceptor. The class also owns a linked store of result pairs in two parallel
 * IntArrays shared by every StackNode of one join: a node chains (idx, r) pairs, puts its own
 * pairs ahead of inherited ones, appends another node's chain in constant time and replays the
 * chain in order.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.integration.log4j.Log4jAdapter;
import com.almworks.jira.structure.integration.log4j.Log4jAdapterFactory;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;

import org.jetbrains.annotations.Nullable;

/**
 * Performs a join on a tree.
 * Input parameters are X and Y, iterators of increasing int values.
 * X is the iterator of dominators and Y is the iterator of items joined with them.
 */
abstract class StructuralJoin extends Sequence.BaseSequence {
  private static final Log4jAdapter log = Log4jAdapterFactory.createLog4jAdapter(
    "com.almworks.jira.structure.query.sjql.binaryRelLog");

  /**
   * Follows each input once it is exhausted, so an exhausted side is never less than the other
   * side and is at least every relevantSubtreeEnd, which lets the remaining stack be popped once
   * both sides run out.
   */
  private static final int GUARD = Integer.MAX_VALUE;

  private final IntIterator myLhsCandidates; // plus final guard
  private final IntIterator myRhsCandidates; // plus final guard

  protected final QueryContext myContext;
  protected final boolean myLoggingOn;
  @Nullable
  private IntArray myStackData; // values stored in the stack
  @Nullable
  private IntArray myStackNext; // index of next stack element + sign bit if the node is the last in a sequence, corresponding to subtree

  protected StructuralJoin(IntIterator X, IntIterator Y, QueryContext context) {
    myLhsCandidates = wrap(X);
    myRhsCandidates = wrap(Y);
    myContext = context;
    myLoggingOn = log.isTraceEnabled();
  }

  protected abstract boolean isStackEmpty();

  protected abstract int relevantSubtreeEnd();

  protected abstract void pop(Sequence.Acceptor acceptor);

  protected abstract void push(int value, Sequence.Acceptor acceptor);

  protected abstract void inRelation(int value, Sequence.Acceptor acceptor);

  protected abstract void logState(int l, int r);

  @Override
  public boolean advance(Sequence.Acceptor acceptor) {
    int l = myLhsCandidates.value();
    int r = myRhsCandidates.value();

    if (myLoggingOn)
      logState(l, r);

    boolean stackEmpty = isStackEmpty();
    // An empty stack with either side exhausted ends the join, even if the other side still has
    // values.
    if (stackEmpty && (l == GUARD || r == GUARD)) {
      return false;
    }

    int relevantSubtreeEnd = relevantSubtreeEnd();
    // first check pop, then push, then the relation with the current rhs
    if (!stackEmpty && l >= relevantSubtreeEnd && r >= relevantSubtreeEnd) {
      pop(acceptor);
    } else if (l < r) {
      push(l, acceptor);
      myLhsCandidates.next();
    } else {
      inRelation(r, acceptor);
      myRhsCandidates.next();
    }

    return true;
  }

  private static IntIterator wrap(IntIterator in) {
    return new IntIteratorWithPrePostValue(IncSequence.wrap(in), GUARD);
  }

  protected static <T> void logState(BinaryRelation thisRel, Sequence.BaseSequence thisSeq,
      int curL, int curR, Iterable<T> stack, La<? super T, ? extends Object> toString)
  {
    logState(thisRel, thisSeq, curL, curR, stack, toString, " | ");
  }

  protected static <T> void logState(BinaryRelation thisRel, Sequence.BaseSequence thisSeq,
      int curL, int curR, Iterable<T> stack, La<? super T, ? extends Object> toString, String sep)
  {
    log.trace(String.format("%s %s %s %s%s%s", BinaryRelations.debugId(thisRel), thisSeq, s(curL), s(curR), sep,
      Joiner.on(sep).join(Util.iterableOnce(toString.transform(stack.iterator())))));
  }

  private static String s(int valueOrGuard) {
    return valueOrGuard == GUARD ? "#" : String.valueOf(valueOrGuard);
  }

  private int stackAdd(int value) {
    initStacks();
    assert myStackData != null && myStackNext != null :
      IntCollections.toBoundedString(myStackData) + "\n" + IntCollections.toBoundedString(myStackNext);
    this.myStackData.add(value);
    this.myStackNext.add(0);
    // Returns the new entry's index, which is at least 1 because index 0 holds the dummy.
    return myStackData.size() - 1;
  }

  private void initStacks() {
    // Both arrays are created on first use and only appended to or overwritten; index 0 is
    // reserved so a link of 0 can mean none and a negated index is never mistaken for it.
    if (myStackData == null) {
      myStackData = new IntArray(Sequences.DEFAULT_BUFFER_SIZE);
      myStackNext = new IntArray(Sequences.DEFAULT_BUFFER_SIZE);
      this.myStackData.add(Integer.MIN_VALUE); // dummy ensures no zeros are reachable
      myStackNext.add(0);
    }
  }


  /**
   * A node's pairs form groups: each L entry holds idx and leads a group of R entries holding r
   * values; a positive link stays in the group, a negative link jumps to the next group's first R
   * entry and moves L on, and 0 ends the chain.
   */
  protected class StackNode {
    public final int idx;
    private final boolean mySingle;
    private int mySize;
    private int myStartL;
    private int myStartR;
    private int myEndL;
    private int myEndR;
    private int myOwnEndR;

    public StackNode(int idx, boolean single) {
      this.idx = idx;
      mySingle = single;
    }

    public void addOwn(int r) {
      final int inheritedStartL;
      final int inheritedStartR;
      final int ownEndL;
      // The first own pair puts an L entry holding idx and an R entry holding r in front of any
      // chain appended earlier, e.g. on a fresh store idx 7 and r 10 land at indexes 1 and 2,
      // giving start (1, 2).
      if (myOwnEndR == 0) {
        inheritedStartL = this.myStartL;
        inheritedStartR = this.myStartR;

        myStartL = stackAdd(this.idx);
        myStartR = stackAdd(r);

        ownEndL = myStartL;
        myOwnEndR = myStartR;
      } else {
        // A single node keeps only its first own pair.
        if (mySingle)
          return;

        assert myStackNext != null : this + " <- " + r;
        assert !checkEmpty() : this + " <- " + r;

        // we've added at least one before
        int oldOwnEndR = myOwnEndR;
        myOwnEndR = stackAdd(r);

        // The old own end's link is either 0 or the negated start of the inherited chain; the new
        // R entry takes it over.
        inheritedStartR = -myStackNext.get(oldOwnEndR);
        myStackNext.set(oldOwnEndR, myOwnEndR);

        inheritedStartL = 0;
        ownEndL = 0;
      }

      // update child start if just started, update end if just finished
      if (inheritedStartR != 0) {
        assert myStackNext != null : this + " <- " + r;
        myStackNext.set(myOwnEndR, -inheritedStartR);
        if (inheritedStartL != 0)
          myStackNext.set(ownEndL, inheritedStartL);
      } else {
        myEndR = myOwnEndR;
        if (ownEndL > 0)
          myEndL = ownEndL;
        assert myEndL > 0;
      }
      mySize++;
      if (myLoggingOn)
        logAddOwn();
      assert checkNotEmpty() : this + " <- " + r;
    }

    public void append(StackNode node) {
      if (node.mySize > 0) {
        assert myStackNext != null;
        assert node.checkNotEmpty() : this + " <- " + node;
        // An empty node adopts the other chain's start; otherwise its last L entry links to the
        // other's first, and its last R entry gets a negated link so output switches group there.
        if (myEndL == 0) {
          assert checkEmpty() : this + " <- " + node;
          myStartL = node.myStartL;
          myStartR = node.myStartR;
        } else {
          assert checkNotEmpty() : this + " <- " + node;
          myStackNext.set(myEndL, node.myStartL);
          myStackNext.set(myEndR, -node.myStartR);
        }
        myEndL = node.myEndL;
        myEndR = node.myEndR;
        mySize += node.mySize;
        assert checkNotEmpty() : this + " <- " + node;
      }
      if (myLoggingOn)
        logAppend();
    }

    private void logAddOwn() {
      log.trace("SJ add own to " + this + "\n" + debugStackString());
    }

    private void logAppend() {
      log.trace("SJ append to " + this + "\n" + debugStackString());
    }

    private StringBuilder debugStackString() {
      StringBuilder sb = new StringBuilder();
      IntCollections.append(sb.append("* "), myStackData == null ? null : myStackData.subList(1, myStackData.size()))
        .append("\n");
      IntCollections.append(sb.append("0 "), myStackNext == null ? null : myStackNext.subList(1, myStackNext.size()));
      return sb;
    }

    private boolean checkEmpty() {
      return myStartL == 0 && myStartR == 0 && myEndL == 0 && myEndR == 0 && mySize == 0;
    }

    private boolean checkNotEmpty() {
      return myStartL > 0 && myStartR > 0 && myEndL > 0 && myEndR > 0 && mySize > 0;
    }

    public void output(Sequence.Acceptor acceptor) {
      if (myStackData == null || mySize == 0)
        return;

      assert myStackNext != null;
      acceptor.prePush(mySize);
      int ri = myStartR;
      int li = myStartL;
      // After each pair a negative link moves both cursors to the next group, e.g. idx 7 with own
      // R entries 2 and 3 (r 10, 12) and an appended chain starting at (4, 5) yields (7, 10), (7,
      // 12), then link -5 moves L to 4 and R to 5.
      while (ri != 0) {
        assert li != 0 : this;
        acceptor.push(myStackData.get(li), myStackData.get(ri));
        ri = myStackNext.get(ri);
        if (ri < 0) {
          li = myStackNext.get(li);
          ri = -ri;
        }
      }
    }

    public String toString() {
      return new StringBuilder()
        .append(idx).append(" (").append(myStartL).append(",").append(myStartR).append(")")
        .append(" ").append(myOwnEndR)
        .append(" (").append(myEndL).append(",").append(myEndR).append(")")
        .append(" [").append(mySize).append("]")
        .toString();
    }
  }
}
