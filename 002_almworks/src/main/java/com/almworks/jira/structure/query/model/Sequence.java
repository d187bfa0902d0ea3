/*
 * A push-style stream of ints or int pairs: each advance call may hand elements to an Acceptor,
 * and drain loops such as Sequences.drainTo stop at the first false return. BaseAcceptor funnels
 * every push form into push(int) and push(int, int), which call each other, so a subclass must
 * override at least one of the two.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIntIterable;
import com.almworks.integers.IntIntIterator;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

public interface Sequence {
  Sequence EMPTY = new Sequence() {
    public boolean advance(Acceptor acceptor) {
      return false;
    }
  };

  /**
   * A call may push nothing yet return true, or push elements and still return false, as
   * Sequences.CalcOnce does.
   */
  boolean advance(Acceptor acceptor);

  interface Acceptor {
    void prePush(int n);

    boolean isSingle();
    void push(int element);
    void push(int curL, int curR);
    void push(IntIntIterable intIntIterable);
    void push(IntIterable intIterable);

    /**
     * Discards everything; its no-op push(int, int) ends the chain coming from push(int).
     */
    Acceptor DUMMY = new BaseAcceptor(false) {
      @Override
      public void prePush(int n) {
      }

      @Override
      public void push(int l, int r) {
      }
    };
  }

  abstract class BaseSequence implements Sequence {
    public String toString() {
      return Sequences.debugId(this);
    }
  }

  abstract class BaseAcceptor implements Acceptor {
    private final boolean mySingle;

    protected BaseAcceptor(boolean single) {
      mySingle = single;
    }

    @Override
    public void prePush(int n) {
    }

    @Override
    public boolean isSingle() {
      return mySingle;
    }

    @Override
    public void push(int l, int r) {
      push(l);
    }

    @Override
    public void push(int element) {
      push(element, element);
    }

    @Override
    public void push(IntIntIterable intIntIterable) {
      for (IntIntIterator iip : intIntIterable) {
        push(iip.left(), iip.right());
      }
    }

    @Override
    public void push(IntIterable intIterable) {
      for (IntIterator ii : intIterable) {
        push(ii.value());
      }
    }
  }
}
