/*
 * Pair acceptor whose buffer is two parallel IntArrays held in a Pair. The base
 * BaseIntPairAcceptor drives the nested host: it grows the buffer with ensureBufferCapacity,
 * appends with pushToBuffer, reads an entry into a two-slot array with setFromBuffer and empties
 * it with clearBuffer. pushToBuffer adds to both arrays together, so one buffer index names the
 * same pair in each.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.atlassian.jira.util.lang.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PairSequenceAcceptor extends BaseIntPairAcceptor<Pair<IntArray, IntArray>> {
  PairSequenceAcceptor(Sequence sequence) {
    super(false, sequence, new IntArrayPairBufferHost());
  }

  @Override
  protected String debugElement(int left, int right) {
    return "(" + left + "," + right + ")";
  }

  public static class IntArrayPairBufferHost implements IntBufferHost<Pair<IntArray, IntArray>> {
    @Override
    public Pair<IntArray, IntArray> ensureBufferCapacity(@Nullable Pair<IntArray, IntArray> buffer, int capacity) {
      if (buffer == null)
        return Pair.of(new IntArray(capacity), new IntArray(capacity));
      IntArray left = buffer.first();
      IntArray right = buffer.second();
      int size = left.size();
      // The backing array is grown directly, and a new IntArray is wrapped around it with the same
      // size, so existing contents are kept.
      int[] leftHost = left.extractHostArray();
      int oldCapacity = leftHost.length;
      leftHost = IntCollections.ensureCapacity(leftHost, capacity);
      left = new IntArray(leftHost, size);
      // The right array is regrown only when the left one actually grew, which relies on both host
      // arrays having had equal lengths.
      if (leftHost.length != oldCapacity) {
        int[] rightHost = IntCollections.ensureCapacity(right.extractHostArray(), capacity);
        right = new IntArray(rightHost, size);
      }
      return Pair.of(left, right);
    }

    @Override
    public void clearBuffer(@NotNull Pair<IntArray, IntArray> buffer) {
      buffer.first().clear();
      buffer.second().clear();
    }

    @Override
    public void pushToBuffer(@NotNull Pair<IntArray, IntArray> buffer, int left, int right) {
      buffer.first().add(left);
      buffer.second().add(right);
    }

    @Override
    public void setFromBuffer(@NotNull Pair<IntArray, IntArray> buffer, int bufIdx, int[] target) {
      // target needs at least two slots: slot 0 receives the left value and slot 1 the right.
      target[0] = buffer.first().get(bufIdx);
      target[1] = buffer.second().get(bufIdx);
    }

    @Override
    public int size(@NotNull Pair<IntArray, IntArray> buffer) {
      return buffer.first().size();
    }
  }
}
