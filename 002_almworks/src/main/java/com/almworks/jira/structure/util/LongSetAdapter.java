/*
 * Exposes a WritableLongSet as a java.util.Set of Long by delegating each operation to the backing
 * set. Values are boxed on the way out and unboxed on the way in. Objects that are not Long are
 * treated as absent, and a null passed to add or inside addAll raises NullPointerException. Bulk
 * operations feed the backing set through LongFindingIterator adapters and report whether anything
 * changed by comparing the size before and after.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.WritableLongSet;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class LongSetAdapter extends AbstractSet<Long> {
  private final WritableLongSet myBackingSet;

  public LongSetAdapter(WritableLongSet backingSet) {
    // A null backing set fails immediately instead of on first use.
    if (backingSet == null) throw new NullPointerException();
    myBackingSet = backingSet;
  }

  @Override
  @NotNull
  public Iterator<Long> iterator() {
    final LongIterator iterator = myBackingSet.iterator();
    return new Iterator<Long>() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public Long next() {
        // nextValue returns a primitive long, which is boxed into a Long here.
        return iterator.nextValue();
      }

      @Override
      public void remove() {
        iterator.remove();
      }
    };
  }

  @Override
  public int size() {
    return myBackingSet.size();
  }

  @Override
  public boolean removeAll(final Collection<?> c) {
    int sizeBefore = size();
    final Iterator<?> iterator = c.iterator();
    // Adapts c into a stream of longs that yields only its Long elements; other types and null are
    // skipped.
    myBackingSet.removeAll(new LongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        while(iterator.hasNext()) {
          Object next = iterator.next();
          if(next instanceof Long) {
            myNext = (Long) next;
            return true;
          }
        }
        return false;
      }
    });
    // A smaller size means at least one element was removed.
    return size() < sizeBefore;
  }

  @Override
  public boolean add(Long value) {
    if (value == null) throw new NullPointerException();
    return myBackingSet.include(value);
  }

  @Override
  public boolean remove(Object o) {
    // Anything that is not a Long cannot be in the set, so nothing changes.
    if(!(o instanceof Long)) return false;
    return myBackingSet.exclude((long) o);
  }

  @Override
  public boolean addAll(final Collection<? extends Long> c) {
    int sizeBefore = size();
    final Iterator<? extends Long> iterator = c.iterator();
    myBackingSet.addAll(new LongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        if(!iterator.hasNext()) return false;
        Long v = iterator.next();
        // Null cannot be stored in a long set, so a null element ends the call with
        // NullPointerException.
        if (v == null) throw new NullPointerException();
        myNext = v;
        return true;
      }
    });
    // A larger size means at least one new element went in.
    return sizeBefore < size();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    int sizeBefore = size();
    // Collects the elements of c that are already in the set; for set {1, 2, 3} and c = [2, "x",
    // 5], res is [2], the set becomes {2}, and the method returns true.
    LongArray res = new LongArray(c.size());

    for(Object o : c) {
      if(o instanceof Long) {
        long v = (long) o;
        if(myBackingSet.contains(v)) {
          res.add(v);
        }
      }
    }

    // Rebuilds the set from the kept elements.
    myBackingSet.clear();
    myBackingSet.addAll(res);

    return size() < sizeBefore;
  }

  @Override
  public boolean contains(Object o) {
    return o instanceof Long && myBackingSet.contains((long)o);
  }

  @Override
  public void clear() {
    myBackingSet.clear();
  }

  @Override
  public boolean isEmpty() {
    return myBackingSet.isEmpty();
  }

  @Override
  public boolean removeIf(Predicate<? super Long> filter) {
    int sizeBefore = size();
    // collect while iterating, remove afterwards
    LongArray removed = new LongArray(myBackingSet.size() / 2);
    Iterator iterator = myBackingSet.iterator();
    while(iterator.hasNext()) {
      // Each element produced by the raw iterator is a LongIterator positioned on the current
      // value.
      LongIterator ii = (LongIterator) iterator.next();
      if(filter.test(ii.value())) {
        removed.add(ii.value());
      }
    }

    // Nothing matched, so the set is left unchanged.
    if(removed.isEmpty()) return false;

    // When every element matched, one clear is used instead of removing each value.
    if(removed.size() == sizeBefore) {
      myBackingSet.clear();
    } else {
      myBackingSet.removeAll(removed);
    }

    return true;
  }

  @Override
  public int hashCode() {
    return myBackingSet.hashCode();
  }
}
