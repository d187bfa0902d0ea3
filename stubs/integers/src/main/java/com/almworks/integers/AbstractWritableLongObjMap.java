// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A subclass gives get, containsKey, put, remove, size, clear and iterator. */
public abstract class AbstractWritableLongObjMap<T> implements WritableLongObjMap<T> {
  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public LongSet keySet() {
    LongOpenHashSet keys = LongOpenHashSet.createForAdd(size());
    for (LongObjIterator<T> it : this) keys.add(it.left());
    return keys;
  }

  @Override
  public LongIterator keysIterator() {
    LongObjIterator<T> it = iterator();
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().left();
        return true;
      }
    };
  }

  @Override
  public Iterator<T> valuesIterator() {
    LongObjIterator<T> it = iterator();
    return new Iterator<T>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public T next() {
        return it.next().right();
      }
    };
  }

  @Override
  public List<T> values() {
    List<T> r = new ArrayList<>(size());
    for (LongObjIterator<T> it : this) r.add(it.right());
    return r;
  }

  @Override
  public void putAll(LongObjIterable<? extends T> entries) {
    for (LongObjIterator<? extends T> it : entries) put(it.left(), it.right());
  }

  public void removeAll(LongIterable keys) {
    for (LongIterator it : keys) remove(it.value());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    String sep = "";
    for (LongObjIterator<T> it : this) {
      sb.append(sep).append(it.left()).append('=').append(it.right());
      sep = ", ";
    }
    return sb.append('}').toString();
  }
}
