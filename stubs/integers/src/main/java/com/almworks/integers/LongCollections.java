// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.List;

public class LongCollections {
  public static int compare(long a, long b) {
    return Long.compare(a, b);
  }

  /** Appends the values as "(1, 2, 3)" to the builder (a new one when null), "null" for null values. */
  public static StringBuilder append(StringBuilder sb, LongIterable values) {
    if (sb == null) sb = new StringBuilder();
    if (values == null) return sb.append("null");
    sb.append('(');
    String sep = "";
    for (LongIterator it : values) {
      sb.append(sep).append(it.value());
      sep = ", ";
    }
    return sb.append(')');
  }

  /** A read-only view of the list. */
  public static LongList asLongList(List<Long> list) {
    return new AbstractLongList() {
      @Override
      public int size() {
        return list.size();
      }

      @Override
      public long get(int index) {
        return list.get(index);
      }
    };
  }

  /** Adds to the collector, in the order of values, each value that the filter holds; returns the collector. */
  public static <C extends LongCollector> C collectElements(LongIterable values, LongSet filter, C collector) {
    for (LongIterator it : values) if (filter.contains(it.value())) collector.add(it.value());
    return collector;
  }

  /** The lists one after another in a new array. */
  public static LongArray collectLists(LongList... lists) {
    int size = 0;
    for (LongList list : lists) size += list.size();
    LongArray r = new LongArray(size);
    for (LongList list : lists) r.addAll(list);
    return r;
  }

  /** The values of the sorted list a that the sorted list b lacks, in order. */
  public static LongList complementSorted(LongList a, LongList b) {
    return new LongArray(new LongMinusIterator(a, b));
  }

  /** Whether the sorted lists share a value. */
  public static boolean hasIntersection(LongList a, LongList b) {
    return new LongIntersectionIterator(a, b).hasNext();
  }

  /** Whether the sorted list a has a value that the sorted list b lacks. */
  public static boolean hasComplement(LongList a, LongList b) {
    return new LongMinusIterator(a, b).hasNext();
  }

  /** The union of two sorted lists without repeats, sorted without repeats. */
  public static LongList unionSortedUnique(LongList a, LongList b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    return new LongArray(new LongUnionIteratorOfTwo(a, b));
  }

  /** A new set holding the values of both. */
  public static WritableLongSet union(LongSet a, LongSet b) {
    LongOpenHashSet r = LongOpenHashSet.createForAdd(a.size() + b.size());
    r.addAll(a);
    r.addAll(b);
    return r;
  }

  /** The values sorted; unique drops repeats. The values are not changed. */
  public static LongList toSorted(boolean unique, LongIterable values) {
    LongArray r = new LongArray(values);
    if (unique) r.sortUnique();
    else r.sort();
    return r;
  }

  /** The values sorted without repeats; a list already so is returned as it is. */
  public static LongList toSortedUnique(LongIterable values) {
    if (values instanceof LongList && ((LongList) values).isSortedUnique()) return (LongList) values;
    return toSorted(true, values);
  }

  /**
   * Drops repeats that follow each other in array[from, to), moving the kept values to the front of the range;
   * returns the index after the last kept value.
   */
  public static int removeSubsequentDuplicates(long[] array, int from, int to) {
    if (to - from < 2) return to;
    int w = from + 1;
    for (int i = from + 1; i < to; i++) if (array[i] != array[w - 1]) array[w++] = array[i];
    return w;
  }

  /** A list of count copies of the value. */
  public static LongList repeat(long value, int count) {
    return new AbstractLongList() {
      @Override
      public int size() {
        return count;
      }

      @Override
      public long get(int index) {
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException(index + " " + count);
        return value;
      }
    };
  }

  @SuppressWarnings("unchecked")
  public static <T> LongObjMap<T> emptyMap() {
    return (LongObjMap<T>) LongObjEmptyMap.INSTANCE;
  }
}
