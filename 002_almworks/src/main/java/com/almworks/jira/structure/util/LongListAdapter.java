/*
 * Exposes a WritableLongList as a mutable List of Long, passing every read and write through to
 * the backing list.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.WritableLongList;

import java.util.AbstractList;

public class LongListAdapter extends AbstractList<Long> {
  private final WritableLongList myBackingList;

  public LongListAdapter(WritableLongList backingList) {
    if (backingList == null)
      throw new NullPointerException();
    myBackingList = backingList;
  }

  public Long get(int index) {
    return myBackingList.get(index);
  }

  public int size() {
    return myBackingList.size();
  }

  @Override
  public Long set(int index, Long element) {
    long previous = myBackingList.get(index);
    // Unboxing a null element throws NullPointerException here and in add, so nulls cannot be
    // stored.
    myBackingList.set(index, element);
    return previous;
  }

  @Override
  public void add(int index, Long element) {
    myBackingList.insert(index, element);
  }

  @Override
  public Long remove(int index) {
    long value = myBackingList.get(index);
    myBackingList.remove(index);
    return value;
  }

  @Override
  public int indexOf(Object o) {
    // Only Long arguments are searched, so an Integer 5 is not found even when 5 is in the list.
    if (!(o instanceof Long))
      return -1;
    else
      return myBackingList.indexOf((Long) o);
  }

  @Override
  public int lastIndexOf(Object o) {
    if (!(o instanceof Long))
      return -1;
    long v = (Long) o;
    // Scans from the end so the highest matching index is returned.
    for (int i = myBackingList.size() - 1; i >= 0; i--) {
      if (myBackingList.get(i) == v)
        return i;
    }
    return -1;
  }

  @Override
  public void clear() {
    myBackingList.clear();
  }

  @Override
  public int hashCode() {
    return myBackingList.hashCode();
  }
}
