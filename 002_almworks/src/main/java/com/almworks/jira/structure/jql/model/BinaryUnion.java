/*
 * Evaluates the union of several binary relations as one merged stream of pairs. Every child is
 * evaluated over the same two inputs, but each input value is pulled from the caller's iterator
 * once, kept in a shared sliding buffer and replayed to children that lag behind; the buffer is
 * trimmed once every live child has read past a value. Children write pairs into their own output
 * buffers, a priority queue keyed by each buffer's front pair picks which child to advance next,
 * and pairs leave in ascending (left, right) order with repeats from other children skipped.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.IntPairIterable;
import com.almworks.jira.structure.util.IntPairIterator;
import com.almworks.jira.structure.util.IntUtils;
import com.almworks.jira.structure.util.La3;
import com.almworks.jira.structure.util.SlidingIntArray;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryUnion implements BinaryRelation {
  private static final Logger log = LoggerFactory.getLogger(BinaryUnion.class);

  /**
   * Stored as given and read again by each evaluation.
   */
  private final List<? extends BinaryRelation> myChildren;

  public BinaryUnion(List<? extends BinaryRelation> children) {
    myChildren = children;
  }

  BinaryUnion(BinaryRelation... children) {
    myChildren = Arrays.asList(children);
  }

  public List<? extends BinaryRelation> getChildren() {
    return myChildren;
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onUnion.la(this);
  }


  @Override
  public Sequence eval(final IntIterator X, final IntIterator Y, final QueryContext context) {
    return new UnionSequence(X, Y, new La3<BinaryRelation, IntIterator, IntIterator, Sequence>() {
      @Override
      public Sequence la(BinaryRelation rel, IntIterator X, IntIterator Y) {
        return rel.eval(X, Y, context);
      }
    });
  }

  @Override
  public Sequence evalInverse(final IntIterator X, final IntIterator Y, final QueryContext context) {
    // Y is passed as the first union input and X as the second; the lambda names its parameters in
    // that swapped order, so each child still gets the X-side iterator first in its own
    // evalInverse call.
    return new UnionSequence(Y, X, new La3<BinaryRelation, IntIterator, IntIterator, Sequence>() {
      @Override
      public Sequence la(BinaryRelation rel, IntIterator Y, IntIterator X) {
        return rel.evalInverse(X, Y, context);
      }
    });
  }


  private class UnionSequence extends Sequence.BaseSequence {
    private final IntIterator myInIt1;
    private final IntIterator myInIt2;
    private final InputBuffer myInBuf1;
    private final InputBuffer myInBuf2;
    /**
     * Children ordered by the front pair of their output buffers; an empty buffer reports -1, so a
     * child with nothing buffered sorts ahead of any child holding pairs.
     */
    private final PriorityQueue<ChildRelation> myRelsByOut;

    /**
     * Last pair handed to the caller; starting at -1 lets the first pair with a non-negative left
     * value through.
     */
    private int myLastPushed1 = -1;
    private int myLastPushed2 = -1;

    private final boolean myLoggingOn;

    private UnionSequence(IntIterator inIt1, IntIterator inIt2,
        La3<BinaryRelation, IntIterator, IntIterator, Sequence> evalChild)
    {
      myInIt1 = inIt1;
      myInIt2 = inIt2;

      // The input buffers and the queue must exist before the loop, because each ChildRelation
      // constructor takes pinned iterators from the buffers' arrays and starts its child's
      // evaluation.
      int nChildren = myChildren.size();
      myInBuf1 = new InputBuffer(true, nChildren);
      myInBuf2 = new InputBuffer(false, nChildren);
      myRelsByOut = new PriorityQueue<>(nChildren, byLeastBufferedOutputElement);
      myLoggingOn = log.isTraceEnabled();

      for(int childIdx = 0; childIdx < nChildren; childIdx++) {
        ChildRelation rel = new ChildRelation(childIdx, evalChild, myLoggingOn);
        myRelsByOut.add(rel);
        myInBuf1.add(rel);
        myInBuf2.add(rel);
      }
    }

    @Override
    public boolean advance(Sequence.Acceptor acceptor) {
      if(myRelsByOut.isEmpty()) {
        return false;
      }

      // Polled rather than peeked because advancing changes this child's front pair, which is its
      // heap key; it is re-added only after the change so the heap order stays valid.
      ChildRelation rel = myRelsByOut.poll();

      if(myLoggingOn) {
        logRelSelection(rel);
      }

      // The child keeps running and its read positions may have moved, so both input buffers
      // re-sort it and trim what every child has read.
      if(rel.advance(acceptor.isSingle())) {
        myRelsByOut.add(rel);
        myInBuf1.update(rel);
        myInBuf2.update(rel);
      }
      else {
        // The child is done: it stays queued only while it still holds pairs, it stops counting
        // toward input trimming, and dispose releases its pinned iterators.
        if(rel.hasOutputElement()) {
          myRelsByOut.add(rel);
        }
        myInBuf1.remove(rel);
        myInBuf2.remove(rel);
        rel.dispose();
      }

      pushFromOutputBuffers(acceptor);

      if(myLoggingOn) {
        logState();
      }

      // Returns true even when nothing was emitted; the sequence ends only when the queue is
      // empty.
      return true;
    }

    // Emits buffered elements in order until some unfinished child has nothing buffered;
    // finished children with empty buffers are dropped from the queue.
    private void pushFromOutputBuffers(Sequence.Acceptor acceptor) {
      while(!myRelsByOut.isEmpty()) {
        ChildRelation minRel = myRelsByOut.poll();
        if(minRel.hasOutputElement()) {
          minRel.pushOutputElement(acceptor);
          myRelsByOut.add(minRel);
        }
        else if(!minRel.hasSeenAllInput()) {
          // Emission waits here because this unfinished child may still produce a pair smaller
          // than anything buffered by the others.
          myRelsByOut.add(minRel);
          break;
        }
      }
    }

    private void logRelSelection(ChildRelation rel) {
      log.trace(this + " advancing " + rel + " | " + myRelsByOut);
    }

    private void logState() {
      StringBuilder sb = new StringBuilder(toString()).append(" state:\n");
      sb.append(myInBuf1).append("\n").append(myInBuf2);
      for (ChildRelation rel : myRelsByOut)
        sb.append("\n").append(rel).append("\n").append(rel.myOutBuf.toStringBuilder());
      log.trace(sb.toString());
    }


    /**
     * Orders by front left value, then front right; in single mode frontR is 0 for every child, so
     * only left values count.
     */
    private final Comparator<ChildRelation> byLeastBufferedOutputElement = new Comparator<ChildRelation>() {
      @Override
      public int compare(ChildRelation o1, ChildRelation o2) {
        int comp = IntCollections.compare(o1.outputElementL(), o2.outputElementL());
        if(comp == 0) {
          comp = IntCollections.compare(o1.outputElementR(), o2.outputElementR());
        }
        return comp;
      }
    };



    /**
     * Couples one child's evaluation with its read positions in the two shared input arrays and
     * its own output buffer.
     */
    private class ChildRelation {
      private final int myChildIdx;
      private final SlidingIntArray.PinnedIterator myInBufIt1;
      private final SlidingIntArray.PinnedIterator myInBufIt2;
      private final Sequence myChildSequence;
      private final OutputBuffer myOutBuf;
      private Acceptor myChildAcceptor;
      private boolean mySeenAllInput;

      private ChildRelation(int childIdx, La3<BinaryRelation, IntIterator, IntIterator, Sequence> eval,
          boolean loggingOn)
      {
        myChildIdx = childIdx;
        myInBufIt1 = myInBuf1.myData.pinnedIterator();
        myInBufIt2 = myInBuf2.myData.pinnedIterator();

        BinaryRelation relation = myChildren.get(childIdx);
        ChildInput ci1 = new ChildInput(myInBufIt1, myInBuf1.myData, myInIt1);
        ChildInput ci2 = new ChildInput(myInBufIt2, myInBuf2.myData, myInIt2);
        // The child reads its inputs only through ChildInput wrappers and never pulls from the
        // caller's iterators directly.
        myChildSequence = eval.la(relation).la(new SequenceIterator(ci1), new SequenceIterator(ci2));
        myOutBuf = new OutputBuffer();

        if(loggingOn) {
          BinaryRelations.logChildSequence(BinaryUnion.this, relation, myChildSequence);
          log.trace(Sequences.debugId(myChildSequence) + " <- (" + Sequences.debugId(ci1) + ", " + Sequences.debugId(ci2) + ")");
        }
      }

      public boolean advance(boolean single) {
        // The acceptor and single mode are fixed on the first call from the caller's acceptor, so
        // the output buffer knows before any push whether right values are kept.
        if(myChildAcceptor == null) {
          myChildAcceptor = new ChildOutputAcceptor(single);
          myOutBuf.setSingle(single);
        }

        if(myChildSequence.advance(myChildAcceptor))
          return true;

        log.trace(this + " has finished");
        // Lets pushFromOutputBuffers drop this child once its buffer is empty.
        mySeenAllInput = true;
        return false;
      }

      int inputPosition(boolean first) {
        // Age of the pinned iterator, which InputBuffer uses to rank children by how far they have
        // read that side.
        return (first ? myInBufIt1 : myInBufIt2).age();
      }

      int outputElementL() {
        return myOutBuf.frontL();
      }

      int outputElementR() {
        return myOutBuf.frontR();
      }

      public boolean hasOutputElement() {
        return !myOutBuf.isEmpty();
      }

      public void pushOutputElement(Sequence.Acceptor acceptor) {
        assert hasOutputElement() : this;
        assert !myOutBuf.isEmpty() : this + " " + myOutBuf;

        // Example: after (3,5) was emitted, a buffered (3,5) is popped silently, (3,7) is emitted
        // in pair mode, and in single mode any pair with left 3 is skipped.
        int left = myOutBuf.frontL();
        int right = myOutBuf.frontR();
        // skip elements already pushed by another child
        if(left > myLastPushed1 || (!acceptor.isSingle() && right > myLastPushed2)) {
          acceptor.push(left, right);
          myLastPushed1 = left;
          myLastPushed2 = right;
        }

        // The front is popped whether or not it was emitted, so repeats are consumed too.
        myOutBuf.pop();
      }

      public boolean hasSeenAllInput() {
        return mySeenAllInput;
      }

      public void dispose() {
        // Detached so these iterators no longer hold positions in the shared input arrays.
        myInBufIt1.detach();
        myInBufIt2.detach();
      }

      @Override
      public String toString() {
        return "cr#" + myChildIdx + " " + myInBufIt1 + " -> (" + outputElementL() + "," + outputElementR() + ")";
      }

      private class ChildOutputAcceptor extends BaseAcceptor {
        protected ChildOutputAcceptor(boolean single) {
          super(single);
        }

        @Override
        public void prePush(int n) {
          // Reserves room for a batch of n pushes before they arrive.
          myOutBuf.ensureRoomToAdd(n);
          Sequences.logPrePush(log, myChildSequence, n);
        }

        @Override
        public void push(int left, int right) {
          myOutBuf.push(left, right);
          if(myLoggingOn) {
            Sequences.logPush(log, myChildSequence, "(" + left + ", " + right + ")");
          }
        }

        @Override
        public void push(final IntPairIterable elements) {
          // OutputBuffer may keep this iterable as a read-only chunk instead of copying it; the
          // log text is built only inside the supplier.
          myOutBuf.push(elements);
          if(myLoggingOn) {
            Sequences.logLargePush(log, myChildSequence, new Supplier<String>() {
              @Override
              public String get() {
                return IntUtils.toBoundedString(IntArray.copy(IntPairIterable.Projection.left(elements))) + "\n" +
                    IntUtils.toBoundedString(IntArray.copy(IntPairIterable.Projection.right(elements)));
              }
            });
          }
        }
      }
    }

    /**
     * One side's shared input array plus a heap of live children ordered by how far each has read
     * that side.
     */
    private class InputBuffer {
      private final boolean myFirst;
      private final SlidingIntArray myData;
      private final PriorityQueue<ChildRelation> myByInPos;
      /**
       * Lowest read position seen so far; trimming removes the gap between it and the new minimum.
       */
      private int myMinInPos = 1;

      public InputBuffer(boolean first, int nChildren) {
        myFirst = first;
        myData = new SlidingIntArray(100);
        myByInPos = new PriorityQueue<>(nChildren, new Comparator<ChildRelation>() {
          @Override
          public int compare(ChildRelation o1, ChildRelation o2) {
            return IntCollections.compare(o1.inputPosition(myFirst), o2.inputPosition(myFirst));
          }
        });
      }

      public void add(ChildRelation rel) {
        myByInPos.add(rel);
      }

      public void remove(ChildRelation rel) {
        // Removing a finished child trims nothing by itself; trimming happens on the next update.
        myByInPos.remove(rel);
      }

      // Drops buffered input that every child has already read.
      public void update(ChildRelation rel) {
        // Remove and re-add re-sorts the child, whose position changed while it sat in the heap.
        myByInPos.remove(rel);
        myByInPos.add(rel);

        int newMinIdx = myByInPos.peek().inputPosition(myFirst);
        // Example: with myMinInPos 1 and the slowest child now at position 4, three elements are
        // removed and myMinInPos becomes 4; a lower minimum removes nothing.
        myData.removeFirst(Math.max(newMinIdx - myMinInPos, 0));
        if(newMinIdx > myMinInPos) {
          myMinInPos = newMinIdx;
        }
      }

      @Override
      public String toString() {
        return myData.toStringWithPiterators() + " | " + myByInPos;
      }
    }
  }

  /**
   * Feeds one child one input value per advance, replaying from the shared array while its pinned
   * iterator lags and pulling from the caller's iterator once it has caught up.
   */
  private static class ChildInput extends Sequence.BaseSequence {
    private final SlidingIntArray.PinnedIterator myInBufIt;
    private final SlidingIntArray myInBuf;
    private final IntIterator myInIt;

    private ChildInput(SlidingIntArray.PinnedIterator inBufIt, SlidingIntArray inBuf, IntIterator inIt) {
      myInBufIt = inBufIt;
      myInBuf = inBuf;
      myInIt = inIt;
    }

    @Override
    public boolean advance(Acceptor acceptor) {
      // -1 marks that this child has read everything buffered so far.
      int inputElement = myInBufIt.hasNext() ? myInBufIt.nextValue() : -1;
      if(inputElement < 0) {
        // Ends only when this child has read the whole buffer and the caller's iterator is
        // exhausted.
        if(!myInIt.hasNext()) {
          return false;
        }

        inputElement = myInIt.nextValue();
        // The value is appended for the other children, and this child's pinned iterator steps
        // over it so it is not read twice.
        myInBuf.add(inputElement);
        myInBufIt.next();
      }

      if(inputElement >= 0) {
        acceptor.push(inputElement);
      }

      return true;
    }
  }

  /**
   * Pairs produced by one child, held in writable arrays (the right one unused in single mode) or
   * as a single read-only bulk chunk read in place through its iterator.
   */
  private static class OutputBuffer {
    @Nullable
    private SlidingIntArray myWritableL;
    @Nullable
    private SlidingIntArray myWritableR;
    /**
     * Pins the last writable element queued before the pending chunk; the chunk follows that
     * element.
     */
    @Nullable
    private SlidingIntArray.PinnedIterator myReadonlyStartL;
    @Nullable
    private IntPairIterable myReadonlyPending;
    /**
     * Positioned on the chunk's current front pair, or null when no chunk is being read.
     */
    @Nullable
    private IntPairIterator myReadonlyIt;
    private boolean mySingle;

    public void setSingle(boolean single) {
      mySingle = single;
    }

    public boolean isEmpty() {
      // A pending chunk alone never makes the buffer non-empty, because it is stored only while
      // the writable array still holds the pinned element before it.
      return (myWritableL == null || myWritableL.isEmpty()) && myReadonlyIt == null;
    }

    public int frontL() {
      if(myReadonlyIt != null) {
        return myReadonlyIt.left();
      }
      else {
        // -1 stands for an empty buffer, which sorts this child first in the union queue.
        return myWritableL != null && !myWritableL.isEmpty() ? myWritableL.get(0) : -1;
      }
    }

    public int frontR() {
      if(mySingle) {
        return 0;
      }

      if(myReadonlyIt != null) {
        return myReadonlyIt.right();
      }
      else {
        return myWritableR != null && !myWritableR.isEmpty() ? myWritableR.get(0) : -1;
      }
    }

    public void pop() {
      if(myReadonlyIt != null) {
        // next() leaves the iterator on the following pair; null means the chunk is used up and
        // later fronts come from the writable arrays.
        myReadonlyIt = myReadonlyIt.hasNext() ? myReadonlyIt.next() : null;
      }
      else if(myWritableL == null || myWritableL.isEmpty()) {
        throw new NoSuchElementException(toString());
      }
      else if(myReadonlyStartL == null || myReadonlyStartL.index() > 0) {
        myWritableL.removeFirst();
        if(myWritableR != null) {
          myWritableR.removeFirst();
        }
      }
      else {
        // the pending read-only chunk starts here: switch to iterating it
        assert myReadonlyPending != null : this;
        myReadonlyIt = myReadonlyPending.iterator();
        myReadonlyPending = null;
        // The pinned element is the current front; it is popped below, and the chunk's first pair,
        // if any, becomes the front.
        myWritableL.detach(myReadonlyStartL);
        myReadonlyStartL = null;

        myWritableL.removeFirst();
        if(myWritableR != null) {
          myWritableR.removeFirst();
        }

        myReadonlyIt = myReadonlyIt.hasNext() ? myReadonlyIt.next() : null;
      }
    }

    public void ensureRoomToAdd(int n) {
      initWritableL().ensureRoomToAdd(n);
      if(!mySingle) {
        initWritableR().ensureRoomToAdd(n);
      }
    }

    public void push(int left, int right) {
      initWritableL().add(left);
      if(!mySingle) {
        initWritableR().add(right);
      }
    }

    private SlidingIntArray initWritableL() {
      if(myWritableL == null) {
        myWritableL = new SlidingIntArray(100);
        if(myReadonlyPending != null) {
          myReadonlyStartL = myWritableL.pinnedIterator(0);
        }
      }

      return myWritableL;
    }

    private SlidingIntArray initWritableR() {
      if(myWritableR == null) {
        myWritableR = new SlidingIntArray(100);
      }

      return myWritableR;
    }

    public void push(IntPairIterable elements) {
      // Only one chunk is held read-only at a time; while one is pending or being read, later
      // chunks are copied into the writable arrays after it. Example: with writable left values
      // [4, 7], a new chunk is held pending with the pin on 7 at index 1; popping 4 brings the pin
      // to index 0, and the next pop removes 7 and starts reading the chunk.
      if(myReadonlyPending != null || myReadonlyIt != null) {
        SlidingIntArray writableL = initWritableL();
        SlidingIntArray writableR = null;
        if(!mySingle) {
          writableR = initWritableR();
        }

        for (IntPairIterator pair : elements) {
          writableL.add(pair.left());
          if(writableR != null) {
            writableR.add(pair.right());
          }
        }
      }
      else {
        if(myWritableL == null || myWritableL.isEmpty()) {
          myReadonlyIt = elements.iterator();
          myReadonlyIt = myReadonlyIt.hasNext() ? myReadonlyIt.next() : null;
        }
        else {
          myReadonlyPending = elements;
        }

        if(myWritableL != null && myReadonlyPending != null) {
          myReadonlyStartL = myWritableL.pinnedIterator(myWritableL.size() - 1);
        }
      }
    }

    public StringBuilder toStringBuilder() {
      StringBuilder sb = new StringBuilder();
      if(myWritableL == null) {
        sb.append("null");
      }
      else {
        sb.append(myWritableL.toStringWithPiterators());
      }
      sb.append(" | pending: ").append(myReadonlyPending == null ? "no" : "yes")
        .append(" | ").append(myReadonlyIt);
      if(!mySingle) {
        sb.append("\n").append(IntUtils.toBoundedString(myWritableR));
      }
      return sb;
    }

    @Override
    public String toString() {
      return toStringBuilder().toString();
    }
  }
}
