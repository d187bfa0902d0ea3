/*
 * Joins two int candidate streams into a sequence, taking one step per advance. While the stack is
 * empty or either head lies below relevantSubtreeEnd, the smaller head is consumed: left values go
 * through push and right values through inRelation. Otherwise pop runs. Subclasses supply the
 * stack through the abstract methods. StackNode keeps lists of (left, right) pairs in two parallel
 * arrays, one of values and one of next links, shared by all nodes of one join.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.IntUtils;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class StructuralJoin extends Sequence.BaseSequence {
  private static final Logger log = LoggerFactory.getLogger(StructuralJoin.class);
  /**
   * This is the boundary value given to the input wrappers. No int exceeds it, so two GUARD heads
   * are never below relevantSubtreeEnd, and advance then pops until the stack empties and stops.
   */
  private static final int GUARD = Integer.MAX_VALUE;

  private final IntIterator myLhsCandidates;
  private final IntIterator myRhsCandidates;
  protected final QueryContext myContext;
  protected final boolean myLoggingOn;

  @Nullable
  private IntArray myStackData;
  @Nullable
  private IntArray myStackNext;

  protected StructuralJoin(IntIterator X, IntIterator Y, QueryContext context) {
    myLhsCandidates = wrap(X);
    myRhsCandidates = wrap(Y);
    myContext = context;
    // Logging needs both the trace level and this system property set to true; both are read once,
    // here.
    myLoggingOn = log.isTraceEnabled() && Boolean.getBoolean("structure.sjql.binaryRelLog");
  }

  protected abstract boolean isStackEmpty();

  protected abstract int relevantSubtreeEnd();

  protected abstract void pop(Acceptor acceptor);

  protected abstract void push(int l, Acceptor acceptor);

  protected abstract void inRelation(int r, Acceptor acceptor);

  protected abstract void logState(int l, int r);

  /**
   * Example: with an empty stack, l=3 and r=5, push(3) runs and the left side advances. When l
   * equals r the value goes to inRelation, so a tie is handled as a right value. The method
   * returns false only when the stack is empty and a head is GUARD.
   */
  public boolean advance(Acceptor acceptor) {
    int l = myLhsCandidates.value();
    int r = myRhsCandidates.value();

    if (myLoggingOn) {
      logState(l, r);
    }

    boolean stackEmpty = isStackEmpty();
    if (stackEmpty && (l == GUARD || r == GUARD)) {
      return false;
    }

    int relevantSubtreeEnd = relevantSubtreeEnd();
    if (stackEmpty || l < relevantSubtreeEnd || r < relevantSubtreeEnd) {
      if (l < r) {
        push(l, acceptor);
        myLhsCandidates.next();
      } else {
        inRelation(r, acceptor);
        myRhsCandidates.next();
      }
    } else {
      pop(acceptor);
    }
    return true;
  }

  private static IntIterator wrap(IntIterator in) {
    return new IntIteratorWithPrePostValue(IncSequence.wrap(in), GUARD);
  }

  protected static <T> void logState(BinaryRelation thisRel,
    BaseSequence thisSeq, int l, int r,
    Iterable<T> stack, La<? super T, ? extends Object> toString)
  {
    logState(thisRel, thisSeq, l, r, stack, toString, " | ");
  }

  protected static <T> void logState(BinaryRelation thisRel,
    BaseSequence thisSeq, int l, int r,
    Iterable<T> stack, La<? super T, ? extends Object> toString, String sep)
  {
    log.trace(String.format("%s %s %s %s%s%s",
      BinaryRelations.debugId(thisRel), thisSeq, s(l), s(r),
      sep, Joiner.on(sep).join(Util.iterableOnce(toString.transform(stack.iterator())))));
  }

  private static String s(int i) {
    return i == GUARD ? "#" : String.valueOf(i);
  }

  /**
   * Returns the new slot's index, which is at least 1 because slot 0 is the sentinel. Its link
   * starts at 0, the end marker.
   */
  private int stackAdd(int i) {
    initStacks();
    assert myStackData != null && myStackNext != null : IntUtils.toBoundedString(myStackData) + "\n" + IntUtils.toBoundedString(myStackNext);
    myStackData.add(i);
    myStackNext.add(0);
    return myStackData.size() - 1;
  }

  /**
   * Slot 0 is a sentinel, so 0 can mean "no entry" both in links and in node fields.
   */
  private void initStacks() {
    if (myStackData == null) {
      myStackData = new IntArray(100);
      myStackNext = new IntArray(100);
      myStackData.add(Integer.MIN_VALUE);
      myStackNext.add(0);
    }
  }

  /**
   * Left entries are chained by positive links from myStartL to myEndL. Each left entry owns a run
   * of right entries, also chained by positive links. The last link of a run is the negated index
   * of the next run's first right entry, or 0 at the end of the list.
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

    /**
     * The first call inserts a left entry holding idx and a right entry holding r in front of any
     * appended content, and relinks them to the old starts. Later calls extend the own run after
     * myOwnEndR, and a single node ignores them.
     */
    public void addOwn(int r) {
      int endL;
      int startR;
      int startL;
      if (myOwnEndR == 0) {
        startL = myStartL;
        startR = myStartR;
        myStartL = stackAdd(idx);
        myStartR = stackAdd(r);
        endL = myStartL;
        myOwnEndR = myStartR;
      } else {
        if (mySingle) {
          return;
        }
        assert myStackNext != null : this + " <- " + r;
        assert !checkEmpty() : this + " <- " + r;
        int oldOwnEndR = myOwnEndR;
        myOwnEndR = stackAdd(r);
        startL = 0;
        endL = 0;
        // The own run's end link is 0 or negative; negating it gives the next run's start, or 0 if
        // the own run ends the list.
        startR = -myStackNext.get(oldOwnEndR);
        myStackNext.set(oldOwnEndR, myOwnEndR);
      }
      if (startR != 0) {
        assert myStackNext != null : this + " <- " + r;
        myStackNext.set(myOwnEndR, -startR);
        if (startL != 0) {
          myStackNext.set(endL, startL);
        }
      } else {
        myEndR = myOwnEndR;
        if (endL > 0) {
          myEndL = endL;
        }
        assert myEndL > 0;
      }
      mySize += 1;
      if (myLoggingOn) {
        logAddOwn();
      }
      assert checkNotEmpty() : this + " <- " + r;
    }

    /**
     * Splices that's list after this one in place, without copying. The old last left entry links
     * to that's first left entry, and the old last right entry links, negated, to that's first
     * right entry.
     */
    public void append(StackNode that) {
      if (that.mySize > 0) {
        assert myStackNext != null;
        assert that.checkNotEmpty() : this + " <- " + that;
        if (myEndL == 0) {
          assert checkEmpty() : this + " <- " + that;
          myStartL = that.myStartL;
          myStartR = that.myStartR;
        } else {
          assert checkNotEmpty() : this + " <- " + that;
          myStackNext.set(myEndL, that.myStartL);
          myStackNext.set(myEndR, -that.myStartR);
        }
        myEndL = that.myEndL;
        myEndR = that.myEndR;
        mySize += that.mySize;
        assert checkNotEmpty() : this + " <- " + that;
      }
      if (myLoggingOn) {
        logAppend();
      }
    }

    private void logAddOwn() {
      log.trace("SJ add own to " + this + "\n" + debugStackString());
    }

    private void logAppend() {
      log.trace("SJ append to " + this + "\n" + debugStackString());
    }

    /**
     * Skips the sentinel slot.
     */
    private StringBuilder debugStackString() {
      StringBuilder sb = new StringBuilder();
      IntUtils.append(sb.append("* "), myStackData == null ? null : myStackData.subList(1, myStackData.size())).append("\n");
      IntUtils.append(sb.append("0 "), myStackNext == null ? null : myStackNext.subList(1, myStackNext.size()));
      return sb;
    }

    private boolean checkEmpty() {
      return myStartL == 0 && myStartR == 0 && myEndL == 0 && myEndR == 0 && mySize == 0;
    }

    private boolean checkNotEmpty() {
      return myStartL > 0 && myStartR > 0 && myEndL > 0 && myEndR > 0 && mySize > 0;
    }

    /**
     * Example: own pairs (7,10) and (7,12), then an appended (3,20). ri moves from 10 to 12, then
     * meets a negative link, so li moves from 7 to 3 and ri to 20. The 0 link after 20 ends the
     * loop.
     */
    public void output(Acceptor acceptor) {
      if (myStackData == null || this.mySize == 0) {
        return;
      }
      assert myStackNext != null;
      acceptor.prePush(this.mySize);
      int ri = this.myStartR;
      int li = this.myStartL;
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

    @Override
    public String toString() {
      return new StringBuilder()
        .append(idx).append(" (").append(myStartL).append(",").append(myStartR).append(")")
        .append(" ").append(myOwnEndR).append(" (").append(myEndL).append(",").append(myEndR).append(")")
        .append(" [").append(this.mySize).append("]").toString();
    }
  }
}
