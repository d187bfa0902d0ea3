/*
 * Evaluates the values of an increasing input stream that a unary relation does not yield. Each
 * value pulled for the relation is also recorded in a sliding buffer; when the relation emits a
 * value, every buffered value before it is emitted as outside the relation and the matched value
 * is discarded. When the relation ends, whatever is still buffered and the rest of the input are
 * emitted.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.SlidingIntArray;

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
  public Sequence eval(IntIterator X, QueryContext context) {
    return new SequenceComplement(X, context);
  }

  private class SequenceComplement extends Sequence.BaseSequence {
    private final IntIterator myIn;
    private Acceptor myOut;
    private final SlidingIntArray mySeqInBuf;
    private final Sequence mySeq;
    private final Acceptor mySeqOut;

    private SequenceComplement(IntIterator inIt, QueryContext context) {
      myIn = inIt;
      mySeqInBuf = new SlidingIntArray(100);

      SequenceInput childInputSeq = new SequenceInput();
      mySeq = myRelation.eval(new SequenceIterator(childInputSeq), context);
      mySeqOut = new SequenceOutput();

      UnaryRelations.logChildSequence(Complement.this, "relation input", childInputSeq);
      UnaryRelations.logChildSequence(Complement.this, myRelation, context, mySeq);
    }

    @Override
    public boolean advance(Acceptor out) {
      // Stored on each call because SequenceOutput forwards to whichever acceptor the current
      // advance received.
      myOut = out;
      if(!mySeq.advance(mySeqOut)) {
        // The final call still emits the remaining values while returning false.
        Sequences.push(out, mySeqInBuf);

        while(myIn.hasNext()) {
          out.push(myIn.nextValue());
        }

        mySeqInBuf.clear();
        return false;
      }

      return true;
    }

    private class SequenceInput extends BaseSequence {
      @Override
      public boolean advance(Acceptor out) {
        if(!myIn.hasNext()) {
          return false;
        }

        int in = myIn.nextValue();
        mySeqInBuf.add(in);
        out.push(in);
        return true;
      }
    }

    private class SequenceOutput extends BaseAcceptor {
      private final boolean myLoggingOn = log.isTraceEnabled();

      public SequenceOutput() {
        super(true);
      }

      @Override
      public void prePush(int n) {
        if(myLoggingOn)
          Sequences.logPrePush(log, mySeq, n);
      }

      // Everything buffered before the matched element is outside the relation.
      @Override
      public void push(int element) {
        if(myLoggingOn) {
          Sequences.logPush(log, mySeq, String.valueOf(element));
        }

        // Binary search relies on the buffer holding values in increasing input order. Example:
        // buffer [2, 5, 8] and matched 5 give index 1, so 2 is emitted, 5 is dropped and [8]
        // remains.
        int elementIdx = mySeqInBuf.binarySearch(element);
        if(elementIdx >= 0) {
          myOut.prePush(elementIdx);
          for (int i = 0; i < elementIdx; i++) {
            myOut.push(mySeqInBuf.removeFirst());
          }
          mySeqInBuf.removeFirst();
        }
        else {
          assert false : myRelation + " has produced an element it has not seen yet";
        }
      }
    }
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onComplement.la(this);
  }
}
