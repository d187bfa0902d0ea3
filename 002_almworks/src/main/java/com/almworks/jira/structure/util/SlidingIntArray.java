package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractIntIterator;
import com.almworks.integers.AbstractIntList;
import com.almworks.integers.DynamicIntSet;
import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Int list backed by an array with a sliding window that can be fast-forwarded through removals,
 * with iterators pinned to elements by position.
 */
public class SlidingIntArray extends AbstractIntList {
  /**
   * This is a ring buffer. One slot is always left free, so L == R means empty; for that reason
   * capacity is always kept above size.
   */
  private int[] myHostArray;
  private int myL; // [L, R)
  private int myR;
  /**
   * Null until the first iterator is attached.
   */
  @Nullable
  private List<PinnedIterator> myIterators;

  /**
   * The extra slot is the one kept free so that a full buffer can be told apart from an empty one.
   */
  public SlidingIntArray(int initialCapacity) {
    myHostArray = new int[initialCapacity + 1];
  }

  /**
   * These wrap indices that have gone out of range by at most one array length in either
   * direction.
   */
  private int normalizeOver(int index) { return index < myHostArray.length ? index : index - myHostArray.length; }
  private int normalizeUnder(int index) { return index >= 0 ? index : myHostArray.length + index; }

  @Override
  public int get(int i) {
    assert i < size() : i + " >= " + size();
    return myHostArray[normalizeOver(myL + i)];
  }

  @Override
  public int size() {
    // If R has wrapped behind L, the difference is negative and wraps around; for example, with
    // length 8, L=6 and R=2 give 2-6=-4, which becomes 4.
    return normalizeUnder(myR - myL);
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  /**
   * @param toRemove elements' count to drop from the head
   * @throws IllegalStateException if either
   *  - an iterator lies within L..L+toRemove
   *  - an iterator is positioned in such way that adding an element would cause it to get shifted by removal operation
   */
  private void checkIterators(int toRemove) throws IllegalStateException {
    if (myIterators == null || toRemove <= 0)
      return;
    int removalPoint = normalizeOver(myL + toRemove);
    for (PinnedIterator it : myIterators) {
      // An iterator is also rejected when it sits just before the removal range, because after
      // next() it would land on a removed slot.
      if (indexBetweenLandP(it.myHostIdx, removalPoint) || indexBetweenLandP(it.myHostIdx + 1, removalPoint))
        throw new IllegalStateException("Iterator " + it + " prevents from removing " + toRemove + " elements");
    }
  }

  /**
   * covers both cases  L <= P and P < L
   * @return true if idx is in [L,P) closed-open cyclic interval
   */
  private boolean indexBetweenLandP(int idx, int p) {
    return myL <= idx && idx < p || p < myL && (idx < p || myL <= idx);
  }

  /**
   * @throws IllegalStateException if an attached iterator prevents the removal
   */
  public void clear() throws IllegalStateException {
    // Iterators are checked before resetting; otherwise they would be left pointing at stale
    // slots.
    checkIterators(size());
    myL = 0; myR = 0;
  }

  public void add(int x) {
    ensureCapacity(size() + 1);
    myHostArray[myR] = x;
    myR = normalizeOver(myR + 1);
  }

  public void addAll(int... xs) {
    if (xs == null) return;
    addAll(new IntArray(xs));
  }

  public void addAll(IntList xs) {
    if (xs == null) return;
    ensureCapacity(size() + xs.size());
    for (IntIterator x : xs) {
      myHostArray[myR] = x.value();
      myR = normalizeOver(myR + 1);
    }
  }

  /**
   * @return the removed value
   * @throws NoSuchElementException if the list is empty
   * @throws IllegalStateException if an attached iterator prevents the removal
   */
  public int removeFirst() throws NoSuchElementException, IllegalStateException {
    if (size() == 0)
      throw new NoSuchElementException();
    checkIterators(1);
    int ret = myHostArray[myL];
    myL = normalizeOver(myL + 1);
    return ret;
  }

  /**
   * @param n number of elements to remove
   * @return actual number of elements removed
   * throws IllegalStateException if an attached iterator prevents the removal
   */
  public int removeFirst(int n) throws IndexOutOfBoundsException, IllegalStateException {
    if (n < 0)
      throw new IndexOutOfBoundsException("n=" + n);
    n = Math.min(n, size());
    checkIterators(n);
    myL = normalizeOver(myL + n);
    return n;
  }

  public void ensureRoomToAdd(int nToAdd) {
    ensureCapacity(size() + nToAdd);
  }

  private void ensureCapacity(int capacity) {
    int n = myHostArray.length;
    if (capacity >= n) {
      // Growth is at least double the length and at least 16 slots, and always leaves one free
      // slot.
      int newCapacity = Math.max(16, Math.max(capacity + 1, n * 2));
      int[] newHostArray = new int[newCapacity];
      int span = myR - myL;
      // Iterators are rebased before the copy, because after the copy L becomes 0 and every host
      // index moves back by the old L.
      if (myIterators != null) {
        for (PinnedIterator it : myIterators)
          it.onRealloc(myL);
      }
      if (span >= 0) {
        System.arraycopy(myHostArray, myL, newHostArray, 0, span);
        myL = 0;
        myR = span;
      } else {
        // When the contents have wrapped, they are copied in two parts: first the tail from L to
        // the end, then the head from 0 to R.
        System.arraycopy(myHostArray, myL, newHostArray, 0, n - myL);
        System.arraycopy(myHostArray, 0, newHostArray, n - myL, myR);
        myL = 0;
        myR = n + span;
      }
      myHostArray = newHostArray;
    }
  }

  @NotNull
  public PinnedIterator pinnedIterator() {
    return pinnedIterator(-1);
  }

  public PinnedIterator pinnedIterator(int idx) {
    PinnedIterator iterator = new PinnedIterator(idx);
    attach(iterator);
    return iterator;
  }

  public void attach(@Nullable PinnedIterator iterator) {
    if (myIterators == null) myIterators = Lists.newArrayList();
    if (!myIterators.contains(iterator)) {
      myIterators.add(iterator);
    }
  }

  public void detach(@Nullable PinnedIterator iterator) {
    if (myIterators != null) {
      myIterators.remove(iterator);
    }
  }

  public StringBuilder toStringWithPiterators() {
    return new ToStringWithPiteratorsBuilder().build();
  }

  public class PinnedIterator extends AbstractIntIterator {
    /**
     * Position in myHostArray
     */
    private int myHostIdx;
    private int myAge;

    protected PinnedIterator(int offset) {
      // An offset of -1 places the iterator one step before the first element, so the first call
      // to next() yields element 0.
      myHostIdx = myL + offset;
    }

    protected void onRealloc(int oldL) {
      int d = normalizeUnder(myHostIdx - oldL);
      myHostIdx = d == myHostArray.length - 1 ? -1 : d;
    }

    @Override
    public boolean hasNext() {
      int nextIdx = normalizeOver(myHostIdx + 1);
      // This covers both the wrapped layout and the unwrapped one.
      return nextIdx < myR || myL > myR && nextIdx >= myL;
    }

    @Override
    public PinnedIterator next() {
      myHostIdx = normalizeOver(myHostIdx + 1);
      ++myAge;
      return this;
    }

    @Override
    public int value() throws NoSuchElementException {
      if (myAge == 0)
        throw new NoSuchElementException();
      return myHostArray[myHostIdx];
    }

    /**
     * @return 0 right after creating iterator, value() throws in this case;
     * N>0 after N calls to next()
     */
    public int age() {
      return myAge;
    }

    public int index() {
      return myHostIdx >= myL ? myHostIdx - myL : myHostIdx + (myHostArray.length - myL);
    }

    @Override
    public String toString() {
      return "@" + myHostIdx + " in [" + myL + "," + myR + ")";
    }

    public void attach() {
      SlidingIntArray.this.attach(this);
    }
    public void detach() {
      SlidingIntArray.this.detach(this);
    }
  }

  /**
   * Lists the elements, marking pinned iterator positions with '*'; long lists are abbreviated
   */
  private class ToStringWithPiteratorsBuilder {
    private final StringBuilder mySb = new StringBuilder();
    private final DynamicIntSet myPiPos;
    private final Iterator<String> mySep;
    {
      myPiPos = new DynamicIntSet(myIterators == null ? 0 : myIterators.size());
      mySep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
    }

    /**
     * The short form is used when there are more than 10 elements beyond the iterator marks. It
     * shows the first 5 and last 5 elements in full, and of the middle only the positions that
     * have iterators.
     */
    private final boolean myShortForm = size() > 10 + myPiPos.size();
    private int myLastAppended = -1;

    public StringBuilder build() {
      if (myIterators != null) {
        for (PinnedIterator pi : myIterators)
          myPiPos.add(pi.myHostIdx);
      }

      if (myShortForm) appendShortForm();
      else {
        mySb.append("(");
        append(myL, myR, true, mySep);
        mySb.append(")");
      }
      return mySb;
    }

    private void appendShortForm() {
      mySb.append("[").append(size()).append("] (");
      int lp5 = normalizeOver(myL + 5);
      int rm5 = normalizeUnder(myR - 5);
      append(myL, lp5, true, mySep);
      append(lp5, rm5, false, Iterators.cycle(", ..., "));
      append(rm5, myR, true, Iterators.concat(Iterators.singletonIterator(", ..., "), Iterators.cycle(", ")));
      mySb.append(")");
    }

    private void append(int from, int to, boolean includeAll, Iterator<String> sep) {
      int end1 = from <= to ? to : myHostArray.length;
      for (int i = from; i < end1; ++i)
        append(i, includeAll, sep);
      int start2 = from <= to ? to : 0;
      for (int i = start2; i < to; ++i)
        append(i, includeAll, sep);
    }

    private void append(int i, boolean includeAll, Iterator<String> sep) {
      boolean pIteratorPos = myPiPos.contains(i);
      if (includeAll || pIteratorPos) {
        // we use different separator sequence after skipping some elements
        if (sep != mySep && (i == myLastAppended + 1 || i == 0 && myLastAppended == myHostArray.length - 1))
          sep = mySep;
        myLastAppended = i;
        mySb.append(sep.next()).append(myHostArray[i]);
      }
      if (pIteratorPos)
        mySb.append('*');
    }
  }
}
