package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntCyclicQueue;
import com.almworks.integers.IntIntIterable;
import com.almworks.integers.IntIntIterator;
import com.almworks.integers.IntIntIterators;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.util.La3;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Union of child binary relations. The children are evaluated against the same two input streams,
 * and their outputs are merged into one ordered stream with repeated pairs dropped.
 */
public class BinaryUnion implements BinaryRelation {
  private static final Logger log = LoggerFactory.getLogger(BinaryUnion.class);

  private final List<? extends BinaryRelation> myChildren;

  /**
   * The list is kept as given, not copied.
   */
  public BinaryUnion(List<? extends BinaryRelation> children) {
    myChildren = children;
  }

  BinaryUnion(BinaryRelation... children) {
    this(Arrays.asList(children));
  }

  public List<? extends BinaryRelation> getChildren() {
    return myChildren;
  }

  @Override
  public <R> R match(BinaryRelation.Cases<R> cases) {
    return cases.onUnion.la(this);
  }

  /**
   * Each child reads X and Y through the shared input buffers, so every input value is taken from
   * X or Y only once.
   */
  @Override
  public Sequence eval(final IntIterator X, final IntIterator Y, final QueryContext context) {
    return new UnionSequence(
      X,
      Y,
      new La3<BinaryRelation, IntIterator, IntIterator, Sequence>() {
        @Override
        public Sequence la(BinaryRelation rel, IntIterator X, IntIterator Y) {
          return rel.eval(X, Y, context);
        }
      });
  }

  /**
   * X and Y are passed in swapped order, so the first input buffer follows Y. The parameter names
   * in la undo the swap, so each child's evalInverse still gets X and Y in their own places.
   */
  @Override
  public Sequence evalInverse(final IntIterator X, final IntIterator Y, final QueryContext context) {
    return new UnionSequence(
      Y,
      X,
      new La3<BinaryRelation, IntIterator, IntIterator, Sequence>() {
        @Override
        public Sequence la(BinaryRelation rel, IntIterator Y, IntIterator X) {
          return rel.evalInverse(X, Y, context);
        }
      });
  }

  /**
   * Merges the child sequences. Each advance moves one child forward, then pushes every buffered
   * pair that no child still waiting for input could undercut.
   */
  private class UnionSequence extends Sequence.BaseSequence {
    private final IntIterator myInIt1;
    private final IntIterator myInIt2;
    private final InputBuffer myInBuf1;
    private final InputBuffer myInBuf2;

    /**
     * Ordered by the front of each child's output buffer. An empty buffer reports -1, so children
     * with nothing buffered come first and are advanced next. The keys change as buffers fill or
     * drain, so a child is always polled before its buffer changes and added back afterwards.
     */
    private final PriorityQueue<ChildRelation> myRelsByOut;
    /**
     * Last pair pushed by any child. These fields are shared across children so a pair produced by
     * several children goes out once; -1 lets the first non-negative pair through.
     */
    private int myLastPushed1 = -1;
    private int myLastPushed2 = -1;
    private final boolean myLoggingOn;

    private UnionSequence(
      IntIterator inIt1,
      IntIterator inIt2,
      La3<BinaryRelation, IntIterator, IntIterator, Sequence> evalChild)
    {
      myInIt1 = inIt1;
      myInIt2 = inIt2;

      int nChildren = myChildren.size();
      // Both input buffers must exist before the children are built, because each ChildRelation
      // pins iterators into their queues.
      myInBuf1 = new InputBuffer(true, nChildren);
      myInBuf2 = new InputBuffer(false, nChildren);
      // The comparator field is declared further down, but instance field initializers run before
      // the constructor body, so it is already set here.
      myRelsByOut = new PriorityQueue<ChildRelation>(nChildren, byLeastBufferedOutputElement);
      myLoggingOn = log.isTraceEnabled();

      // All children are created before any input is read, so their iterators pinned at position 0
      // see the whole input.
      for (int childIdx = 0 ; childIdx < nChildren ; childIdx++) {
        ChildRelation rel = new ChildRelation(childIdx, evalChild, myLoggingOn);
        myRelsByOut.add(rel);
        myInBuf1.add(rel);
        myInBuf2.add(rel);
      }
    }

    @Override
    public boolean advance(Acceptor acceptor) {
      // The queue is empty only after every child has finished and its output has been drained.
      if (myRelsByOut.isEmpty())
        return false;

      // wait for a relation waiting for incoming input, proceed one of them

      ChildRelation rel = myRelsByOut.poll();
      if (myLoggingOn)
        logRelSelection(rel);

      // we try to proceed the "waiting" relation until either
      // its output gets ahead of the least buffered output
      // or we reach the end of its input
      // in the worst case, we will proceed all relations... we might try to avoid it somehow
      if (rel.advance(acceptor.isSingle())) {
        // Re-adding re-sorts the child by its new output front. The input buffers re-sort it by
        // input position and drop values that every child has already read.
        myRelsByOut.add(rel);
        myInBuf1.update(rel);
        myInBuf2.update(rel);
      } else {
        // A finished child stays in the queue only while it still holds buffered output, so its
        // pairs keep their place in the merge. Leaving the input queues lets trimming pass it, and
        // dispose releases its pins.
        if (rel.hasOutputElement())
          myRelsByOut.add(rel);
        myInBuf1.remove(rel);
        myInBuf2.remove(rel);
        rel.dispose();
      }

      // now, pretty much guaranteed by the reorder above,
      // myRelsByOut should have at least one relation with buffered output
      // we pop the relations by increasing output element and push them in the output
      // until we encounter the relation that have not yet produced any output

      pushFromOutputBuffers(acceptor);
      if (myLoggingOn)
        logState();

      return true;
    }

    /**
     * Pops pairs in ascending order. An empty child that has not finished might still produce a
     * smaller pair, so it is put back and pushing stops. A finished, empty child is dropped by not
     * putting it back.
     */
    private void pushFromOutputBuffers(Acceptor acceptor) {
      while (!myRelsByOut.isEmpty()) {
        ChildRelation minRel = myRelsByOut.poll();
        if (minRel.hasOutputElement()) {
          minRel.pushOutputElement(acceptor);
          myRelsByOut.add(minRel);
        } else if (!minRel.hasSeenAllInput()) {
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
      for (ChildRelation rel : myRelsByOut) {
        sb.append("\n").append(rel).append("\n").append(rel.myOutBuf.toStringBuilder());
      }
      log.trace(sb.toString());
    }

    /**
     * Orders child relations by the front element of their output buffers, left element first, then right.
     */
    private final Comparator<ChildRelation> byLeastBufferedOutputElement = new Comparator<ChildRelation>() {
      @Override
      public int compare(ChildRelation o1, ChildRelation o2) {
        // In single mode frontR is always 0, so children compare by the left element only.
        int comp = IntCollections.compare(o1.outputElementL(), o2.outputElementL());
        if (comp == 0)
          comp = IntCollections.compare(o1.outputElementR(), o2.outputElementR());
        return comp;
      }
    };

    /**
     * Wraps a child relation and buffers its output until the parent {@link UnionSequence} pushes it further.
     */
    private class ChildRelation {
      private final int myChildIdx;
      /** pinned iterator into the shared buffer {@link UnionSequence#myInBuf1} to get new incoming values */
      private final IntCyclicQueue.PinnedIterator myInBufIt1;
      private final IntCyclicQueue.PinnedIterator myInBufIt2;
      private final Sequence myChildSequence;
      /** the acceptor to be supplied to {@link #myChildSequence}*/
      private Acceptor myChildAcceptor;
      /** buffer to keep the output until the parent is ready to push it further */
      private final OutputBuffer myOutBuf;
      private boolean mySeenAllInput;

      private ChildRelation(int i,
        La3<BinaryRelation, IntIterator, IntIterator, Sequence> eval,
        boolean loggingOn)
      {
        myChildIdx = i;
        myInBufIt1 = myInBuf1.myData.pinnedIterator(0);
        myInBufIt2 = myInBuf2.myData.pinnedIterator(0);
        BinaryRelation relation = myChildren.get(i);
        ChildInput ci1 = new ChildInput(myInBufIt1, myInBuf1.myData, myInIt1);
        ChildInput ci2 = new ChildInput(myInBufIt2, myInBuf2.myData, myInIt2);
        myChildSequence = eval.la(
            relation,
            new SequenceIterator(ci1),
            new SequenceIterator(ci2));
        myOutBuf = new OutputBuffer();
        if (loggingOn) {
          BinaryRelations.logChildSequence(BinaryUnion.this, relation, myChildSequence);
          log.trace(Sequences.debugId(myChildSequence) + " <- (" + Sequences.debugId(ci1) + ", " + Sequences.debugId(ci2) + ")");
        }
      }

      /** @return {@code true} if the relation still has more input to be processed;
       *         {@code false} means that the relation has completed its job*/
      public boolean advance(boolean single) {
        // The acceptor is created on the first advance because single mode is only known from the
        // parent's acceptor. The output buffer then stops storing right elements.
        if (myChildAcceptor == null) {
          myChildAcceptor = new ChildOutputAcceptor(single);
          myOutBuf.setSingle(single);
        }
        if (myChildSequence.advance(myChildAcceptor))
          return true;
        log.trace(this + " has finished");
        mySeenAllInput = true;
        return false;
      }

      /** the age of the pinned input iterator on the given side */
      int inputPosition(boolean first) {
        IntCyclicQueue.PinnedIterator it = first ? myInBufIt1 : myInBufIt2;
        return it.age();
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

      public void pushOutputElement(Acceptor acceptor) {
        assert hasOutputElement() : this;
        assert !myOutBuf.isEmpty() : this + " " + myOutBuf;
        int left = myOutBuf.frontL();
        int right = myOutBuf.frontR();
        // Merged pairs arrive in ascending order, so a pair not above the last pushed one repeats
        // it. After (3,5), a second (3,5) is dropped and (3,7) goes out; in single mode only left
        // is compared, so (3,7) is dropped too. The front is popped in every case.
        if (left > myLastPushed1 || !acceptor.isSingle() && right > myLastPushed2) {
          acceptor.push(left, right);
          myLastPushed1 = left;
          myLastPushed2 = right;
        }
        myOutBuf.pop();
      }

      public boolean hasSeenAllInput() {
        return mySeenAllInput;
      }

      public void dispose() {
        myInBufIt1.detach();
        myInBufIt2.detach();
      }

      @Override
      public String toString() {
        return "cr#" + myChildIdx + " " + myInBufIt1 + " -> (" + outputElementL() + "," + outputElementR() + ")";
      }

      private class ChildOutputAcceptor extends Sequence.BaseAcceptor {
        protected ChildOutputAcceptor(boolean single) {
          super(single);
        }

        @Override
        public void prePush(int n) {
          // Reserves room for n pairs ahead of the pushes.
          myOutBuf.ensureRoomToAdd(n);
          Sequences.logPrePush(log, myChildSequence, n);
        }

        @Override
        public void push(int left, int right) {
          myOutBuf.push(left, right);
          if (myLoggingOn)
            Sequences.logPush(log, myChildSequence, "(" + left + ", " + right + ")");
        }

        /**
         * Copies the pairs into two arrays so they can be iterated more than once.
         */
        private IntIntIterable copy(final IntIntIterable elements) {
          final IntArray left = new IntArray();
          final IntArray right = new IntArray();
          for (IntIntIterator ii : elements) {
            left.add(ii.left());
            right.add(ii.right());
          }
          return new IntIntIterable() {
            @Override
            @NotNull
            public IntIntIterator iterator() {
              return IntIntIterators.pair(left, right);
            }
          };
        }

        @Override
        public void push(final IntIntIterable elements) {
          // An iterator can be walked only once. With logging on it is copied, so that both the
          // buffer and the log supplier, which walks it twice, see every pair.
          final IntIntIterable elements0 = !myLoggingOn || !(elements instanceof IntIntIterator) ? elements : copy(elements);
          myOutBuf.push(elements0);
          if (myLoggingOn)
            Sequences.logLargePush(log, myChildSequence, new Supplier<String>() {
            @Override
            public String get() {
              return IntCollections.toBoundedString(IntIntIterators.leftProjection(elements0.iterator())) + "\n" + IntCollections.toBoundedString(IntIntIterators.rightProjection(elements0.iterator()));
            }
          });
        }
      }
    }

    /**
     * A shared input buffer to process input incrementally and only once between the child relations.
     * The buffer is trimmed as soon as the "old" input values are not needed anymore, freeing up the space.
     * To determine redundant input values the {@link #myByInPos} structure is used to keep
     * track of relations that have not processed the input yet.
     */
    private class InputBuffer {
      private final boolean myFirst;
      private final IntCyclicQueue myData;
      /** to keep track of slow relations (with least {@link ChildRelation#inputPosition(boolean) input position}) */
      private final PriorityQueue<ChildRelation> myByInPos;
      /** the least input position among the child relations as of the last trim of the buffer */
      private int myMinInPos = 1;

      public InputBuffer(boolean first, int nChildren) {
        myFirst = first;
        myData = new IntCyclicQueue(100);
        myByInPos = new PriorityQueue<ChildRelation>(nChildren, new Comparator<ChildRelation>() {
          @Override
          public int compare(ChildRelation o1, ChildRelation o2) {
            return IntCollections.compare(o1.inputPosition(myFirst), o2.inputPosition(myFirst));
          }
        });
      }

      public void add(ChildRelation rel) {
        myByInPos.add(rel);
      }

      /**
       * Removing a child lets later trims pass its position, but nothing is trimmed until the next
       * update.
       */
      public void remove(ChildRelation rel) {
        myByInPos.remove(rel);
      }

      /**
       * PriorityQueue does not re-sort when keys change, so the child is removed and re-added. The
       * shared queue is then trimmed by how far the slowest position moved: from 1 to 4 drops
       * three values. Math.max keeps the count from going negative.
       */
      public void update(ChildRelation rel) {
        myByInPos.remove(rel);
        myByInPos.add(rel);
        int newMinIdx = myByInPos.peek().inputPosition(myFirst);
        myData.removeFirst(Math.max(newMinIdx - myMinInPos, 0));
        if (newMinIdx > myMinInPos)
          myMinInPos = newMinIdx;
      }

      @Override
      public String toString() {
        return myData.toStringWithPiterators() + " | " + myByInPos;
      }
    }
  }

  /**
   * Auxiliary sequence used to read the {@link ChildRelation relation} input from the shared buffer filling up it
   * with new incoming values from either of the sides.
   */
  private static class ChildInput extends Sequence.BaseSequence {
    private final IntCyclicQueue.PinnedIterator myInBufIt;
    private final IntCyclicQueue myInBuf;
    private final IntIterator myInIt;

    private ChildInput(IntCyclicQueue.PinnedIterator inBufIt, IntCyclicQueue inBuf, IntIterator inIt) {
      myInBufIt = inBufIt;
      myInBuf = inBuf;
      myInIt = inIt;
    }

    /**
     * Another child may already have pulled the next value into the shared queue. Only when this
     * child has caught up is a value taken from the source, appended, and the pinned iterator
     * stepped past it so it is not read twice. Returns false only when both are exhausted.
     */
    @Override
    public boolean advance(Acceptor acceptor) {
      // A negative value stands for "nothing buffered".
      int inputElement = myInBufIt.hasNext() ? myInBufIt.nextValue() : -1;
      // if new element is not available in the buffer, we bring it in
      if (inputElement < 0) {
        if (!myInIt.hasNext())
          return false;
        inputElement = myInIt.nextValue();
        myInBuf.add(inputElement);
        myInBufIt.next();
      }
      if (inputElement >= 0)
        acceptor.push(inputElement);
      return true;
    }
  }

  /** Buffers output pairs of a child relation.
   *  A pushed iterable is kept readonly where possible to avoid unnecessary copying. */
  private static class OutputBuffer {
    @Nullable
    private IntCyclicQueue myWritableL;
    @Nullable
    private IntCyclicQueue myWritableR;
    /**
     * A pushed iterable that arrives while writable pairs are still queued waits in
     * myReadonlyPending, and myReadonlyStartL pins its place in the writable queue. myReadonlyIt
     * is the iterable being read, positioned on its front pair, and is read before the writable
     * queue.
     */
    @Nullable
    private IntCyclicQueue.PinnedIterator myReadonlyStartL;
    @Nullable
    private IntIntIterable myReadonlyPending;
    @Nullable
    private IntIntIterator myReadonlyIt;
    private boolean mySingle;

    public OutputBuffer() {
    }

    public void setSingle(boolean single) {
      mySingle = single;
    }

    public boolean isEmpty() {
      // Pending pairs need no check here, because pending is only set while the writable queue is
      // non-empty.
      return (myWritableL == null || myWritableL.isEmpty()) && myReadonlyIt == null;
    }

    public int frontL() {
      if (myReadonlyIt != null)
        return myReadonlyIt.left();
      // -1 for an empty buffer, which makes it sort first in the merge.
      return myWritableL != null && !myWritableL.isEmpty() ? myWritableL.get(0) : -1;
    }

    public int frontR() {
      // No right elements are stored in single mode; 0 keeps the comparator tie-neutral.
      if (mySingle)
        return 0;
      if (myReadonlyIt != null)
        return myReadonlyIt.right();
      return myWritableR != null && !myWritableR.isEmpty() ? myWritableR.get(0) : -1;
    }

    public void pop() {
      if (myReadonlyIt != null) {
        myReadonlyIt = myReadonlyIt.hasNext() ? myReadonlyIt.next() : null;
        return;
      }
      if (myWritableL == null || myWritableL.isEmpty())
        throw new NoSuchElementException(toString());

      // Once the pin reaches the front, the pending iterable becomes the read-only source and the
      // pin is released.
      if (myReadonlyStartL != null && myReadonlyStartL.index() <= 0) {
        assert myReadonlyPending != null : this;
        myReadonlyIt = myReadonlyPending.iterator();
        myReadonlyPending = null;
        myWritableL.detach(myReadonlyStartL);
        myReadonlyStartL = null;
        // the pinned element is the current front: it is popped, and the iterable's first pair, if any, becomes the front
        myWritableL.removeFirst();
        if (myWritableR != null)
          myWritableR.removeFirst();
        myReadonlyIt = myReadonlyIt.hasNext() ? myReadonlyIt.next() : null;
      } else {
        myWritableL.removeFirst();
        if (myWritableR != null)
          myWritableR.removeFirst();
      }
    }

    public void ensureRoomToAdd(int n) {
      initWritableL().ensureRoomToAdd(n);
      if (!mySingle)
        initWritableR().ensureRoomToAdd(n);
    }

    public void push(int left, int right) {
      initWritableL().add(left);
      if (!mySingle)
        initWritableR().add(right);
    }

    private IntCyclicQueue initWritableL() {
      if (myWritableL == null) {
        myWritableL = new IntCyclicQueue(100);
        // remember the pending readonly iterator start
        // so we can translate them back to writable iterator when the buffer is updated
        if (myReadonlyPending != null)
          myReadonlyStartL = myWritableL.pinnedIterator(0);
      }
      return myWritableL;
    }

    private IntCyclicQueue initWritableR() {
      if (myWritableR == null)
        myWritableR = new IntCyclicQueue(100);
      return myWritableR;
    }

    public void push(final IntIntIterable elements) {
      // Only one iterable is held by reference at a time. Any later one arriving while one is
      // active or pending is copied into the writable queues, which are read after it.
      if (myReadonlyPending == null && myReadonlyIt == null) {
        if (myWritableL == null || myWritableL.isEmpty()) {
          // With nothing queued, the iterable is read directly without copying. next() moves onto
          // its first pair, and an empty iterable leaves nothing.
          myReadonlyIt = elements.iterator();
          myReadonlyIt = myReadonlyIt.hasNext() ? myReadonlyIt.next() : null;
        } else {
          // Otherwise it waits behind the queued pairs, with its start pinned at the last writable
          // element.
          myReadonlyPending = elements;
        }
        if (myWritableL != null && myReadonlyPending != null)
          myReadonlyStartL = myWritableL.pinnedIterator(myWritableL.size() - 1);
      } else {
        IntCyclicQueue writableL = initWritableL();
        IntCyclicQueue writableR = null;
        if (!mySingle)
          writableR = initWritableR();
        for (IntIntIterator pair : elements) {
          writableL.add(pair.left());
          if (writableR != null)
            writableR.add(pair.right());
        }
      }
    }

    public StringBuilder toStringBuilder() {
      StringBuilder sb = new StringBuilder();
      if (myWritableL == null)
        sb.append("null");
      else
        sb.append(myWritableL.toStringWithPiterators());
      sb.append(" | pending: ").append(myReadonlyPending == null ? "no" : "yes").append(" | ").append(myReadonlyIt);
      if (!mySingle && myWritableR != null) {sb.append("\n").append(IntCollections.toBoundedString(myWritableR));}
      return sb;
    }

    @Override
    public String toString() {
      return toStringBuilder().toString();
    }
  }
}
