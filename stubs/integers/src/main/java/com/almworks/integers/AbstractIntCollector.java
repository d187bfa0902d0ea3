// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public abstract class AbstractIntCollector implements IntCollector {
  @Override
  public void addAll(IntIterable values) {
    for (IntIterator it : values) add(it.value());
  }

  @Override
  public void addAll(int... values) {
    for (int v : values) add(v);
  }
}
