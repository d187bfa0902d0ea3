// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.LongList;

/** The same view as {@link com.almworks.integers.LongListConcatenation}, under its older package. */
public class LongListConcatenation extends com.almworks.integers.LongListConcatenation {
  public LongListConcatenation(LongList... lists) {
    super(lists);
  }
}
