package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongLongFindingIterator;
import com.almworks.integers.LongLongIterable;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongIterator;

import org.jetbrains.annotations.NotNull;

/**
 * A set of parent-child pairs of issues. A pair is kept as one long ({@link #pair}): the parent's id in the high
 * half, the child's in the low half.
 */
class LinkSet implements LongLongIterable {
  /**
   * Pairs are keyed by value, so adding the same parent and child twice keeps one entry.
   */
  private final LongOpenHashSet myPairs = new LongOpenHashSet();

  /**
   * Both ids must fit in 32 bits to come back unchanged: higher parent bits shift out and higher
   * child bits are masked off. Example: pair(3, 5) = 0x0000000300000005.
   */
  static long pair(long parent, long child) {
    return (parent << 32) | (child & 0xFFFFFFFFL);
  }

  static long parentOf(long pair) {
    // Unsigned shift, so a parent id up to 2^32 - 1 comes back non-negative.
    return pair >>> 32;
  }

  static long childOf(long pair) {
    return pair & 0xFFFFFFFFL;
  }

  void add(long parent, long child) {
    myPairs.add(pair(parent, child));
  }

  void add(Link link) {
    add(link.parent, link.child);
  }

  void addPair(long pair) {
    myPairs.add(pair);
  }

  void remove(long parent, long child) {
    myPairs.remove(pair(parent, child));
  }

  void remove(Link link) {
    remove(link.parent, link.child);
  }

  void removePair(long pair) {
    myPairs.remove(pair);
  }

  boolean contains(Link link) {
    return containsPair(pair(link.parent, link.child));
  }

  boolean containsPair(long pair) {
    return myPairs.contains(pair);
  }

  /**
   * The live set, not a copy: changes through it change this link set.
   */
  LongSet asPairs() {
    return myPairs;
  }

  boolean isEmpty() {
    return myPairs.isEmpty();
  }

  /** The pairs as (parent, child). */
  @NotNull
  @Override
  public LongLongIterator iterator() {
    final LongIterator it = myPairs.iterator();
    return new LongLongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        // Pairs come in hash-set order, not in the order they were added.
        long pair = it.next().value();
        myNextLeft = parentOf(pair);
        myNextRight = childOf(pair);
        return true;
      }
    };
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (LongLongIterator it : this) {
      if (sb.length() > 1) sb.append(' ');
      sb.append(it.left()).append("->").append(it.right());
    }
    return sb.append(']').toString();
  }
}
