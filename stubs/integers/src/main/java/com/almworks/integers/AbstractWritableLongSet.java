// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A subclass gives include, exclude, contains, size, iterator and clear. */
public abstract class AbstractWritableLongSet implements WritableLongSet {
  @Override
  public void add(long value) {
    include(value);
  }

  @Override
  public void addAll(LongIterable values) {
    for (LongIterator it : values) include(it.value());
  }

  @Override
  public void addAll(long... values) {
    for (long v : values) include(v);
  }

  @Override
  public void remove(long value) {
    exclude(value);
  }

  @Override
  public void removeAll(LongIterable values) {
    for (LongIterator it : values) exclude(it.value());
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public long[] toNativeArray() {
    long[] r = new long[size()];
    int i = 0;
    for (LongIterator it : this) r[i++] = it.value();
    return r;
  }

  @Override
  public String toString() {
    return LongArray.create(toNativeArray()).toString();
  }
}
