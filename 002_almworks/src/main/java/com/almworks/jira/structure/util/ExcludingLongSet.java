package com.almworks.jira.structure.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only view of a set without one value.
 */
public class ExcludingLongSet implements LongSet {
  @NotNull
  private final LongSet mySet;
  private final long myExcluded;

  public ExcludingLongSet(@NotNull LongSet set, long excluded) {
    mySet = set;
    myExcluded = excluded;
  }

  @Override
  public boolean contains(long value) {
    return value != myExcluded && mySet.contains(value);
  }

  @Override
  public int size() {
    // The excluded value is subtracted only when the set holds it, so the size never drops below
    // zero.
    return mySet.contains(myExcluded) ? mySet.size() - 1 : mySet.size();
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public long[] toNativeArray() {
    LongArray r = new LongArray(size());
    for (LongIterator it : mySet) {
      if (it.value() != myExcluded) r.add(it.value());
    }
    return r.toNativeArray();
  }

  @Override
  public LongIterator iterator() {
    // Iterates over a copy taken now: later changes to the underlying set are not seen by this
    // iterator.
    return LongArray.create(toNativeArray()).iterator();
  }

  @Override
  public String toString() {
    return mySet + " without " + myExcluded;
  }
}
