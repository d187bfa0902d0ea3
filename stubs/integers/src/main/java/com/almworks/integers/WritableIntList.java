// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableIntList extends IntList, IntCollector {
  void set(int index, int value);

  void insert(int index, int value);

  int removeAt(int index);

  void removeRange(int from, int to);

  void clear();

  void insertAll(int index, IntList values);

  /** Inserts count copies of the value at index. */
  void insertMultiple(int index, int value, int count);

  /** Removes every occurrence of the value; true if there was one. */
  boolean remove(int value);

  void swap(int i, int j);

  void reverse();

  /** Sorts ascending; each of sortAlso (of the same size) has its values moved the same way. */
  void sort(WritableIntList... sortAlso);

  /** Sorts ascending and drops repeats. */
  void sortUnique();

  WritableIntListIterator iterator();
}
