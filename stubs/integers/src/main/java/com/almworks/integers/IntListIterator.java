// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface IntListIterator extends IntIterator {
  IntListIterator next();

  /** Index in the list of the current value. */
  int index();

  /** Moves the current place by n values (the next value is then n places further). */
  void move(int n);
}
