/*
 * Cursor over pairs of ints: next() advances and returns the iterator itself, and left()/right()
 * then read the current pair. Projection adapts a pair cursor into an IntIterator over one side.
 * Base makes iterator() return this, so an instance can be iterated only once, and rejects remove.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractIntIterator;
import com.almworks.integers.IntIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface IntPairIterator extends Iterator<IntPairIterator>,
  IntPairIterable {

  int left() throws NoSuchElementException;

  int right() throws NoSuchElementException;

  class Projection extends AbstractIntIterator {
    private final boolean myLeft;
    private final IntPairIterator myPairs;

    public Projection(boolean left, IntPairIterator pairs) {
      myLeft = left;
      myPairs = pairs;
    }

    public static IntIterator left(IntPairIterator pairs) {
      return new Projection(true, pairs);
    }

    public static IntIterator right(IntPairIterator pairs) {
      return new Projection(false, pairs);
    }

    @Override
    public boolean hasNext() {
      return myPairs.hasNext();
    }

    /**
     * Reads the pair the wrapped cursor currently sits on, so it is meaningful only after next().
     */
    @Override
    public int value() {
      return myLeft ? myPairs.left() : myPairs.right();
    }

    /**
     * Advances the wrapped pair cursor and returns this projection as the new current element.
     */
    @Override
    public IntIterator next() {
      myPairs.next();
      return this;
    }
  }

  abstract class Base implements IntPairIterator {
    @Override
    public IntPairIterator iterator() {
      return this;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
