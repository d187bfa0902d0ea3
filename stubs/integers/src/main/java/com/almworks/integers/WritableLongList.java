// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableLongList extends LongList, LongCollector {
  void set(int index, long value);

  void insert(int index, long value);

  long removeAt(int index);

  void removeRange(int from, int to);

  void clear();

  void insertAll(int index, LongList values);

  /** Inserts count copies of the value at index. */
  void insertMultiple(int index, long value, int count);

  /** Removes every occurrence of each of the values. */
  void removeAll(LongIterable values);

  /** Removes every occurrence of the value; true if there was one. */
  boolean remove(long value);

  void swap(int i, int j);

  void reverse();

  /** Sorts ascending; each of sortAlso (of the same size) has its values moved the same way. */
  void sort(WritableLongList... sortAlso);

  /** Sorts ascending and drops repeats. */
  void sortUnique();

  WritableLongListIterator iterator();
}
