// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A subclass gives include0, exclude0, toNativeArrayImpl, contains, size, iterator and clear. */
public abstract class AbstractWritableIntSet implements WritableIntSet {
  /** Adds the value; true if it was not there before. */
  protected abstract boolean include0(int value);

  /** Removes the value; true if it was there. */
  protected abstract boolean exclude0(int value);

  /** Writes the values into dest from destPos on. */
  protected abstract void toNativeArrayImpl(int[] dest, int destPos);

  private int myModCount;

  /** Counts a change of the set: the iterators that {@link #failFast} gave before it fail from then on. */
  protected void modified() {
    myModCount++;
  }

  /** The iterator, failing with ConcurrentModificationException once the set has changed after this call. */
  protected IntIterator failFast(final IntIterator iterator) {
    final int modCount = myModCount;
    return new AbstractIntIterator() {
      private void check() {
        if (modCount != myModCount) throw new java.util.ConcurrentModificationException();
      }

      @Override
      public boolean hasNext() {
        check();
        return iterator.hasNext();
      }

      @Override
      public IntIterator next() {
        check();
        iterator.next();
        return this;
      }

      @Override
      public boolean hasValue() {
        return iterator.hasValue();
      }

      @Override
      public int value() {
        check();
        return iterator.value();
      }
    };
  }

  @Override
  public boolean include(int value) {
    modified();
    return include0(value);
  }

  @Override
  public boolean exclude(int value) {
    modified();
    return exclude0(value);
  }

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
    toNativeArrayImpl(r, 0);
    return r;
  }

  @Override
  public String toString() {
    return IntArray.create(toNativeArray()).toString();
  }
}
