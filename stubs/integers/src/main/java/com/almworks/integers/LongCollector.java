// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface LongCollector {
  LongCollector DUMMY = new AbstractLongCollector() {
    @Override
    public void add(long value) {}
  };

  void add(long value);

  void addAll(LongIterable values);

  void addAll(long... values);
}
