// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface LongListIterator extends LongIterator {
  LongListIterator next();

  /** Index in the list of the current value. */
  int index();
}
