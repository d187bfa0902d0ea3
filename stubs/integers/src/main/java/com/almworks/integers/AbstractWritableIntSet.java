// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A subclass gives include, exclude, contains, size, iterator and clear. */
public abstract class AbstractWritableIntSet implements WritableIntSet {
  @Override
  public void add(int value) {
    include(value);
  }

  @Override
  public void addAll(IntIterable values) {
    for (IntIterator it : values) include(it.value());
  }

  @Override
  public void addAll(int... values) {
    for (int v : values) include(v);
  }

  @Override
  public void remove(int value) {
    exclude(value);
  }

  @Override
  public void removeAll(IntIterable values) {
    for (IntIterator it : values) exclude(it.value());
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public int[] toNativeArray() {
    int[] r = new int[size()];
    int i = 0;
    for (IntIterator it : this) r[i++] = it.value();
    return r;
  }

  @Override
  public String toString() {
    return IntArray.create(toNativeArray()).toString();
  }
}
