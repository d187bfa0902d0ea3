package com.almworks.jira.structure.api.query;

import com.almworks.integers.AbstractIntIterator;
import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.atlassian.jira.util.MessageSet;

import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * A constraint that S-JQL queries can name ({@code name(arguments)}): it picks rows of the forest.
 */
public interface StructureQueryConstraint {
  /** Checks the arguments; errors are reported in the message set. */
  @NotNull
  MessageSet validate(@NotNull List<String> arguments);

  /**
   * @param indices positions of the rows to check, in increasing order
   * @return the positions of the rows that match, in the same order
   */
  @NotNull
  Sequence filter(@NotNull IntIterator indices, @NotNull List<String> arguments, @NotNull QueryContext context);

  /** Matching positions, found as they are read. */
  abstract class Sequence extends AbstractIntIterator {
    /**
     * Shared by all callers: it never finds a position, so its state never changes.
     */
    public static final Sequence EMPTY = new Sequence() {
      @Override
      protected boolean findNext() {
        return false;
      }
    };

    private int myValue;
    private boolean myHasValue;
    private int myNext;
    /**
     * Null means findNext has not been asked for the next position yet. hasNext caches its answer,
     * so repeated calls do not skip rows.
     */
    private Boolean myHasNext;

    /** Finds the next matching position and gives it to {@link #setNext}; false at the end. */
    protected abstract boolean findNext();

    /**
     * findNext must call this before returning true; otherwise next() returns the previous
     * position again.
     */
    protected final void setNext(int index) {
      myNext = index;
    }

    public boolean hasNext() {
      if (myHasNext == null) myHasNext = findNext();
      return myHasNext;
    }

    public IntIterator next() {
      if (!hasNext()) throw new NoSuchElementException();
      myValue = myNext;
      myHasValue = true;
      myHasNext = null;
      return this;
    }

    public int value() {
      if (!myHasValue) throw new NoSuchElementException();
      return myValue;
    }
  }

  /** Positions for which {@link #matches} is true. */
  abstract class SimpleFilter extends Sequence {
    @NotNull
    private final IntIterator myIndices;

    protected SimpleFilter(@NotNull IntIterator indices) {
      myIndices = indices;
    }

    public abstract boolean matches(int index);

    @Override
    protected boolean findNext() {
      while (myIndices.hasNext()) {
        int index = myIndices.nextValue();
        if (matches(index)) {
          setNext(index);
          return true;
        }
      }
      return false;
    }
  }

  /** Positions checked in chunks, so that values can be loaded for many rows at once. */
  abstract class BulkFilter extends Sequence {
    @NotNull
    private final IntIterator myIndices;
    private final int myBulkSize;
    private final IntArray myAccepted = new IntArray();
    private int myAcceptedPos;

    protected BulkFilter(@NotNull IntIterator indices, int bulkSize) {
      myIndices = indices;
      // A bulk size of zero or less becomes 1. A chunk size of 0 would never take a row, and
      // findNext would loop forever.
      myBulkSize = Math.max(1, bulkSize);
    }

    /** Gives the acceptor the positions of the chunk that match, in increasing order. */
    protected abstract void bulkFilter(IntList indices, Acceptor acceptor);

    @Override
    protected boolean findNext() {
      // Loops because a chunk may have no matches: with bulk size 100, rows 0..99 may give
      // nothing, and rows 100..199 are read next.
      while (myAcceptedPos >= myAccepted.size()) {
        if (!myIndices.hasNext()) return false;
        IntArray chunk = new IntArray(myBulkSize);
        while (chunk.size() < myBulkSize && myIndices.hasNext()) chunk.add(myIndices.nextValue());
        // Cleared before bulkFilter, because the acceptor appends straight into this array.
        myAccepted.clear();
        myAcceptedPos = 0;
        bulkFilter(chunk, myAccepted::add);
      }
      setNext(myAccepted.get(myAcceptedPos++));
      return true;
    }
  }

  interface Acceptor {
    void accept(int index);
  }
}
