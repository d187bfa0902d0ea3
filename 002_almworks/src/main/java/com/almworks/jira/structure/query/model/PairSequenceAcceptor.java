package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.atlassian.jira.util.lang.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the pairs of a sequence, buffered in two parallel arrays (lefts, rights).
 */
class PairSequenceAcceptor extends BaseIntPairAcceptor<Pair<IntArray, IntArray>> {
  PairSequenceAcceptor(Sequence sequence) {
    super(false, sequence, new IntArrayPairHost());
  }

  @Override
  protected String debugElement(int left, int right) {
    return "(" + left + "," + right + ")";
  }

  static class IntArrayPairHost implements IntBufferHost<Pair<IntArray, IntArray>> {
    @Override
    public Pair<IntArray, IntArray> ensureBufferCapacity(@Nullable Pair<IntArray, IntArray> buffer, int capacity) {
      // A null buffer means none exists yet; both arrays start with the requested capacity.
      if (buffer == null)
        return Pair.of(new IntArray(capacity), new IntArray(capacity));
      // Both arrays grow together so that index i of each holds one pair.
      buffer.first().ensureCapacity(capacity);
      buffer.second().ensureCapacity(capacity);
      return buffer;
    }

    @Override
    public void clearBuffer(@NotNull Pair<IntArray, IntArray> buffer) {
      // Both are cleared together so lefts and rights stay aligned for the next batch.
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
      // target needs room for two ints: the left value at 0, the right at 1.
      target[0] = buffer.first().get(bufIdx);
      target[1] = buffer.second().get(bufIdx);
    }

    @Override
    public int size(@NotNull Pair<IntArray, IntArray> buffer) {
      // The first array alone gives the size; pushToBuffer and clearBuffer keep both the same
      // length.
      return buffer.first().size();
    }
  }
}
