// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.func;

public interface LongLongProcedure {
  void invoke(long a, long b);
}
