/*
 * Acceptor that keeps one side of each pushed pair, left or right, in an IntArray buffer that
 * IntArrayHost manages for the BaseIntPairAcceptor base.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SingleSequenceAcceptor extends BaseIntPairAcceptor<IntArray> {
  private final boolean myLeft;

  public SingleSequenceAcceptor(Sequence sequence, boolean left) {
    super(true, sequence, new IntArrayHost(left));
    myLeft = left;
  }

  @Override
  protected String debugElement(int left, int right) {
    return String.valueOf(myLeft ? left : right);
  }

  public int value() {
    // Reads whichever current side matches the side this acceptor keeps.
    return myLeft ? curL() : curR();
  }

  public static class IntArrayHost implements IntBufferHost<IntArray> {
    private final boolean myLeft;

    public IntArrayHost(boolean left) {
      myLeft = left;
    }

    @Override
    public IntArray ensureBufferCapacity(@Nullable IntArray buffer, int capacity) {
      // Allocated on first use; later calls grow the same array in place.
      if (buffer == null) {
        return new IntArray(capacity);
      } else {
        buffer.ensureCapacity(capacity);
        return buffer;
      }
    }

    @Override
    public void clearBuffer(@NotNull IntArray buffer) {
      buffer.clear();
    }

    @Override
    public void pushToBuffer(@NotNull IntArray buffer, int left, int right) {
      buffer.add(myLeft ? left : right);
    }

    @Override
    public void setFromBuffer(@NotNull IntArray buffer, int bufIdx, int[] target) {
      // Only one int is stored per element, so it fills both slots of target: e.g. buffer [4, 9]
      // at bufIdx 1 gives {9, 9}.
      target[0] = target[1] = buffer.get(bufIdx);
    }

    @Override
    public int size(@NotNull IntArray buffer) {
      return buffer.size();
    }
  }
}
