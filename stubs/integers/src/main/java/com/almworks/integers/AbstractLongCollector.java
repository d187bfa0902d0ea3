// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public abstract class AbstractLongCollector implements LongCollector {
  @Override
  public void addAll(LongIterable values) {
    for (LongIterator it : values) add(it.value());
  }

  public void addAll(LongList values) {
    addAll((LongIterable) values);
  }

  @Override
  public void addAll(long... values) {
    for (long v : values) add(v);
  }
}
