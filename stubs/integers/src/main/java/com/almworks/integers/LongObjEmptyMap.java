// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class LongObjEmptyMap<T> implements LongObjMap<T> {
  @SuppressWarnings("rawtypes")
  static final LongObjEmptyMap INSTANCE = new LongObjEmptyMap();

  @Override
  public T get(long key) {
    return null;
  }

  @Override
  public boolean containsKey(long key) {
    return false;
  }

  @Override
  public int size() {
    return 0;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public LongSet keySet() {
    return LongSet.EMPTY;
  }

  @Override
  public LongIterator keysIterator() {
    return LongIterator.EMPTY;
  }

  @Override
  public Iterator<T> valuesIterator() {
    return Collections.emptyIterator();
  }

  @Override
  public List<T> values() {
    return Collections.emptyList();
  }

  @Override
  public LongObjIterator<T> iterator() {
    return new AbstractLongObjIteratorWithFlag<T>() {
      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      protected void nextImpl() {
        throw new NoSuchElementException();
      }

      @Override
      protected long leftImpl() {
        throw new NoSuchElementException();
      }

      @Override
      protected T rightImpl() {
        throw new NoSuchElementException();
      }
    };
  }
}
