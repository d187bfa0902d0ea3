// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

/** The same builder as {@link com.almworks.integers.LongSetBuilder}, under its older package. */
public class LongSetBuilder extends com.almworks.integers.LongSetBuilder {
  public LongSetBuilder() {
  }

  public LongSetBuilder(int capacity) {
    super(capacity);
  }
}
