// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.List;

/** A read-only list of lists one after another; a view, not a copy. */
public class LongListConcatenation extends AbstractLongList {
  private final List<LongList> myLists = new ArrayList<>();

  public LongListConcatenation(LongList... lists) {
    for (LongList list : lists) if (list != null) myLists.add(list);
  }

  public static LongList concatUnmodifiable(LongList... lists) {
    return new LongListConcatenation(lists);
  }

  @Override
  public int size() {
    int size = 0;
    for (LongList list : myLists) size += list.size();
    return size;
  }

  @Override
  public long get(int index) {
    int i = index;
    for (LongList list : myLists) {
      if (i >= 0 && i < list.size()) return list.get(i);
      i -= list.size();
    }
    throw new IndexOutOfBoundsException(index + " " + size());
  }
}
