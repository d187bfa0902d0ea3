// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** A read-only list: a subclass gives size() and get(). */
public abstract class AbstractLongList implements LongList {
  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public int indexOf(long value) {
    for (int i = 0, n = size(); i < n; i++) if (get(i) == value) return i;
    return -1;
  }

  @Override
  public boolean contains(long value) {
    return indexOf(value) >= 0;
  }

  @Override
  public int binarySearch(long value) {
    return binarySearch(value, 0, size());
  }

  public int binarySearch(long value, int from, int to) {
    int lo = from, hi = to - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      long v = get(mid);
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
      long a = get(i - 1), b = get(i);
      if (a > b || unique && a == b) return false;
    }
    return true;
  }

  @Override
  public LongList subList(int from, int to) {
    if (from < 0 || to > size() || from > to) throw new IndexOutOfBoundsException(from + " " + to + " " + size());
    if (from == 0 && to == size()) return this;
    LongList base = this;
    return new AbstractLongList() {
      @Override
      public int size() {
        return to - from;
      }

      @Override
      public long get(int index) {
        if (index < 0 || index >= to - from) throw new IndexOutOfBoundsException(index + " " + (to - from));
        return base.get(from + index);
      }
    };
  }

  @Override
  public long[] toNativeArray() {
    return toNativeArray(0, new long[size()], 0, size());
  }

  @Override
  public long[] toNativeArray(int startIndex, long[] dest, int destOffset, int length) {
    for (int i = 0; i < length; i++) dest[destOffset + i] = get(startIndex + i);
    return dest;
  }

  @Override
  public List<Long> toList() {
    List<Long> r = new ArrayList<>(size());
    for (int i = 0, n = size(); i < n; i++) r.add(get(i));
    return r;
  }

  @Override
  public LongListIterator iterator() {
    return iterator(0, size());
  }

  @Override
  public LongListIterator iterator(int from) {
    return iterator(from, size());
  }

  @Override
  public LongListIterator iterator(int from, int to) {
    return new IndexIterator(from, to);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof LongList)) return false;
    LongList other = (LongList) o;
    int n = size();
    if (other.size() != n) return false;
    for (int i = 0; i < n; i++) if (get(i) != other.get(i)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int h = 1;
    for (int i = 0, n = size(); i < n; i++) h = 31 * h + Long.hashCode(get(i));
    return h;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0, n = size(); i < n; i++) sb.append(i > 0 ? ", " : "").append(get(i));
    return sb.append(')').toString();
  }

  /** Walks indexes [from, to); the current index is {@code myNext - 1}. */
  protected class IndexIterator extends AbstractLongIterator implements LongListIterator {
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
    public LongListIterator next() {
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
    public long value() {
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
