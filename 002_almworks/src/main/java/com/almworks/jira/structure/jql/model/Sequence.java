/*
 * A push-style integer stream: each advance call hands values to an Acceptor and returns false
 * once nothing is left. Acceptors take single ints, left/right pairs, or iterables of either, and
 * BaseAcceptor reduces all of these to its two core push methods.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.util.IntPairIterable;
import com.almworks.jira.structure.util.IntPairIterator;

public interface Sequence {
  // returns false when finished
  boolean advance(Acceptor acceptor);
  
  /**
   * Finishes on the first call without pushing anything.
   */
  Sequence EMPTY = new Sequence() {
    @Override
    public boolean advance(Acceptor acceptor) {
      return false;
    }
  };

  interface Acceptor {
    /**
     * Not single, and ignores everything: its no-op push(int, int) also silences push(int) and
     * both iterable forms, which route through it.
     */
    Acceptor DUMMY = new BaseAcceptor(false) {
      @Override
      public void prePush(int n) {
      }

      @Override
      public void push(int left, int right) {
      }
    };

    void prePush(int n);

    boolean isSingle();

    void push(int left, int right);

    void push(int element);

    void push(IntPairIterable pairs);

    void push(IntIterable elements);
  }

  abstract class BaseSequence implements Sequence {
    @Override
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

    /**
     * push(int, int) and push(int) call each other, so a subclass must override at least one of
     * them or the first push never returns.
     */
    @Override
    public void push(int left, int right) {
      push(left);
    }

    @Override
    public void push(int element) {
      push(element, element);
    }

    @Override
    public void push(IntPairIterable pairs) {
      for (IntPairIterator ip : pairs) {
        push(ip.left(), ip.right());
      }
    }

    @Override
    public void push(IntIterable elements) {
      for (IntIterator ie : elements) {
        push(ie.value());
      }
    }
  }
}
