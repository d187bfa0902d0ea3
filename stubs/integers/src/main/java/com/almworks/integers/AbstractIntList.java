// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** A read-only list: a subclass gives size() and get(). */
public abstract class AbstractIntList implements IntList {
  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public int indexOf(int value) {
    for (int i = 0, n = size(); i < n; i++) if (get(i) == value) return i;
    return -1;
  }

  @Override
  public boolean contains(int value) {
    return indexOf(value) >= 0;
  }

  @Override
  public int binarySearch(int value) {
    return binarySearch(value, 0, size());
  }

  public int binarySearch(int value, int from, int to) {
    int lo = from, hi = to - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int v = get(mid);
      if (v < value) lo = mid + 1;
      else if (v > value) hi = mid - 1;
      else return mid;
    }
    return -lo - 1;
  }

  @Override
  public boolean isSorted() {
    return isSorted(false);
  }

  @Override
  public boolean isSortedUnique() {
    return isSorted(true);
  }

  @Override
  public boolean isUniqueSorted() {
    return isSorted(true);
  }

  protected boolean isSorted(boolean unique) {
    for (int i = 1, n = size(); i < n; i++) {
      int a = get(i - 1), b = get(i);
      if (a > b || unique && a == b) return false;
    }
    return true;
  }

  @Override
  public IntList subList(int from, int to) {
    if (from < 0 || to > size() || from > to) throw new IndexOutOfBoundsException(from + " " + to + " " + size());
    if (from == 0 && to == size()) return this;
    IntList base = this;
    return new AbstractIntList() {
      @Override
      public int size() {
        return to - from;
      }

      @Override
      public int get(int index) {
        if (index < 0 || index >= to - from) throw new IndexOutOfBoundsException(index + " " + (to - from));
        return base.get(from + index);
      }
    };
  }

  @Override
  public int[] toNativeArray() {
    return toNativeArray(0, new int[size()], 0, size());
  }

  @Override
  public int[] toNativeArray(int startIndex, int[] dest, int destOffset, int length) {
    for (int i = 0; i < length; i++) dest[destOffset + i] = get(startIndex + i);
    return dest;
  }

  @Override
  public List<Integer> toList() {
    List<Integer> r = new ArrayList<>(size());
    for (int i = 0, n = size(); i < n; i++) r.add(get(i));
    return r;
  }

  @Override
  public IntListIterator iterator() {
    return iterator(0, size());
  }

  @Override
  public IntListIterator iterator(int from) {
    return iterator(from, size());
  }

  @Override
  public IntListIterator iterator(int from, int to) {
    return new IndexIterator(from, to);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof IntList)) return false;
    IntList other = (IntList) o;
    int n = size();
    if (other.size() != n) return false;
    for (int i = 0; i < n; i++) if (get(i) != other.get(i)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int h = 1;
    for (int i = 0, n = size(); i < n; i++) h = 31 * h + get(i);
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0, n = size(); i < n; i++) sb.append(i > 0 ? ", " : "").append(get(i));
    return sb.append(')').toString();
  }

  /** Walks indexes [from, to); the current index is {@code myNext - 1}. */
  protected class IndexIterator extends AbstractIntIterator implements IntListIterator {
    protected final int myFrom;
    protected int myTo;
    protected int myNext;
    protected boolean myHasValue;

    public IndexIterator(int from, int to) {
      myFrom = from;
      myTo = to;
      myNext = from;
    }

    @Override
    public boolean hasNext() {
      return myNext < myTo;
    }

    @Override
    public IntListIterator next() {
      if (myNext >= myTo) throw new NoSuchElementException();
      myNext++;
      myHasValue = true;
      return this;
    }

    @Override
    public boolean hasValue() {
      return myHasValue;
    }

    @Override
    public int value() {
      if (!myHasValue) throw new NoSuchElementException();
      return get(myNext - 1);
    }

    @Override
    public void move(int n) {
      int next = myNext + n;
      if (next < myFrom || next > myTo) throw new NoSuchElementException(next + " " + myFrom + " " + myTo);
      myNext = next;
      myHasValue = next > myFrom;
    }

    @Override
    public int index() {
      if (!myHasValue) throw new NoSuchElementException();
      return myNext - 1;
    }
  }
}
