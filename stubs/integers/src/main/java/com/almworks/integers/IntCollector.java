// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public interface IntCollector {
  IntCollector DUMMY = new AbstractIntCollector() {
    @Override
    public void add(int value) {}
  };

  void add(int value);

  void addAll(IntIterable values);

  void addAll(int... values);
}
