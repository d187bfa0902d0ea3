/*
 * An iterable whose iterators yield pairs of ints. Projection turns it into an IntIterable over
 * just the left or the right component, and each of its iterator() calls wraps a fresh pair
 * iterator from the source.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

import org.jetbrains.annotations.NotNull;

public interface IntPairIterable extends Iterable<IntPairIterator> {
  @NotNull
  @Override
  IntPairIterator iterator();

  /**
   * Boolean chooses the side: true reads left(), false reads right().
   */
  class Projection implements IntIterable {
    private final boolean myLeft;
    private final IntPairIterable myPairs;

    public Projection(boolean left, IntPairIterable pairs) {
      myLeft = left;
      myPairs = pairs;
    }

    public static Projection left(IntPairIterable pairs) {
      return new Projection(true, pairs);
    }

    public static Projection right(IntPairIterable pairs) {
      return new Projection(false, pairs);
    }

    @NotNull
    @Override
    public IntIterator iterator() {
      return new IntPairIterator.Projection(myLeft, myPairs.iterator());
    }
  }
}
