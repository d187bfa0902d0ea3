// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface WritableLongListIterator extends LongListIterator {
  WritableLongListIterator next();

  /** Sets the value offset places from the current one (0: the current one). */
  void set(int offset, long value);

  /** Removes the current value; the iterator has no value until the next call of next(). */
  void remove();
}
