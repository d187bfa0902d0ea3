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
  public void retain(LongList values) {
    LongSet keep = LongOpenHashSet.createFrom(values);
    for (long v : toNativeArray()) if (!keep.contains(v)) exclude(v);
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

  /** Sets are equal when they hold the same values, whatever their kind and order. */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof LongSet)) return false;
    LongSet other = (LongSet) o;
    if (other.size() != size()) return false;
    for (LongIterator it : other) if (!contains(it.value())) return false;
    return true;
  }

  /** The sum of the values' hash codes, so that it does not depend on order. */
  @Override
  public int hashCode() {
    int h = 0;
    for (LongIterator it : this) h += Long.hashCode(it.value());
    return h;
  }

  @Override
  public String toString() {
    return LongArray.create(toNativeArray()).toString();
  }
}
