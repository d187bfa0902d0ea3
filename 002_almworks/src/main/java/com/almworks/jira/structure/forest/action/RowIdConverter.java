/*
 * Subclasses define how one row id maps to another; the list overload applies that mapping to each
 * element.
 */
package com.almworks.jira.structure.forest.action;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;

public abstract class RowIdConverter {
  public abstract long convert(long rowId);

  public LongList convert(LongList rows) {
    // The result has the same length and order as the input, duplicates included, in a freshly
    // allocated array.
    WritableLongList converted = new LongArray(rows.size());
    for (LongIterator it : rows) {
      converted.add(convert(it.value()));
    }
    return converted;
  }
}
