package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntCyclicQueue;
import com.almworks.integers.IntIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Complement implements UnaryRelation {
  private static final Logger log = LoggerFactory.getLogger(Complement.class);

  private final UnaryRelation myRelation;

  public Complement(UnaryRelation relation) {
    myRelation = relation;
  }

  public UnaryRelation getRelation() {
    return myRelation;
  }

  @Override
  public Sequence eval(IntIterator X, QueryContextImpl context) {
    return new SequenceComplement(X, context);
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onComplement.la(this);
  }

  /**
   * Yields the input elements the relation does not produce. Input reaches the relation through
   * SequenceInput, which buffers every element. Each element the relation outputs releases the
   * buffered elements before it and is itself dropped.
   */
  private class SequenceComplement extends Sequence.BaseSequence {
    private final IntIterator myIn;
    private Acceptor myOut;

    private final IntCyclicQueue mySeqInBuf;
    private final Sequence mySeq;
    private final Acceptor mySeqOut;

    private SequenceComplement(IntIterator in, QueryContextImpl context) {
      myIn = in;
      mySeqInBuf = new IntCyclicQueue(100);
      // input will be given to the subquery to determine correct values to be removed
      SequenceInput childInputSeq = new SequenceInput();
      mySeq = myRelation.eval(new SequenceIterator(childInputSeq), context);
      mySeqOut = new SequenceOutput();
      UnaryRelations.logChildSequence(Complement.this, "relation input", childInputSeq);
      UnaryRelations.logChildSequence(Complement.this, myRelation, context, mySeq);
    }

    @Override
    public boolean advance(Acceptor out) {
      // Stored on every call because SequenceOutput pushes to the acceptor of the current advance.
      myOut = out;

      if (!mySeq.advance(mySeqOut)) {
        // the relation is exhausted: the buffered and the remaining input elements all belong to the complement
        Sequences.push(out, mySeqInBuf);
        while (myIn.hasNext())
          out.push(myIn.nextValue());
        mySeqInBuf.clear();
        return false;
      }

      return true;
    }

    /** to insert incremental input into the child query */
    private class SequenceInput extends Sequence.BaseSequence {
      @Override
      public boolean advance(Acceptor acceptor) {
        if (!myIn.hasNext())
          return false;
        int in = myIn.nextValue();
        // memorize the input element to pass it to the output later
        mySeqInBuf.add(in);
        acceptor.push(in);
        return true;
      }
    }

    private class SequenceOutput extends Sequence.BaseAcceptor {
      private final boolean myLoggingOn = log.isTraceEnabled();

      public SequenceOutput() {
        // Single mode: the relation yields plain elements.
        super(true);
      }

      @Override
      public void prePush(int n) {
        if (myLoggingOn)
          Sequences.logPrePush(log, mySeq, n);
      }

      @Override
      public void push(int element) {
        if (myLoggingOn)
          Sequences.logPush(log, mySeq, String.valueOf(element));
        // element flows in the order of the input
        int elementIdx = mySeqInBuf.binarySearch(element);
        if (elementIdx >= 0) {
          // buffered elements before the found one were not produced by the relation, so they go to the output
          myOut.prePush(elementIdx);
          for (int i = 0; i < elementIdx; i++)
            myOut.push(mySeqInBuf.removeFirst());
          mySeqInBuf.removeFirst(); // remove element from the queue
        } else {
          assert false : myRelation + " has produced an element it has not seen yet";
        }
      }
    }
  }
}
