/*
 * Acceptor that buffers only one side of each pushed pair, left or right as chosen at
 * construction, in an IntArray. This serves iterators over a single int stream. IntArrayHost tells
 * the base acceptor how to grow, clear, fill, read and size that buffer.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SingleSequenceAcceptor extends BaseIntPairAcceptor<IntArray> {
  private final boolean myLeft;

  public SingleSequenceAcceptor(Sequence seq, boolean left) {
    // Passes true to the base, and a host that keeps the same side as myLeft, so value() reads the
    // side that was stored.
    super(true, seq, new IntArrayHost(left));
    myLeft = left;
  }

  @Override
  protected String debugElement(int l, int r) {
    return String.valueOf(myLeft ? l : r);
  }

  public int value() {
    return myLeft ? curL() : curR();
  }

  public static class IntArrayHost implements IntBufferHost<IntArray> {
    private final boolean myLeft;

    public IntArrayHost(boolean left) {
      myLeft = left;
    }

    @Override
    public IntArray ensureBufferCapacity(@Nullable IntArray buffer, int capacity) {
      if (buffer == null) {
        return new IntArray(capacity);
      } else {
        int size = buffer.size();
        // Growing keeps the existing elements: the backing array is extended to the capacity and
        // the old size is restored. For example, a buffer holding 3 values and grown to 10 still
        // has size 3.
        return new IntArray(IntCollections.ensureCapacity(buffer.extractHostArray(), capacity), size);
      }
    }

    @Override
    public void clearBuffer(@NotNull IntArray buffer) {
      buffer.clear();
    }

    @Override
    public void pushToBuffer(@NotNull IntArray buffer, int l, int r) {
      buffer.add(myLeft ? l : r);
    }

    @Override
    public void setFromBuffer(@NotNull IntArray buffer, int bufIdx, int[] target) {
      // for curL & curR, don't care since we use one arr
      target[0] = target[1] = buffer.get(bufIdx);
    }

    @Override
    public int size(@NotNull IntArray buffer) {
      return buffer.size();
    }
  }
}
