/*
 * Keeps only the rows whose bar type passes the given predicate, looking each type up in the
 * assembly. Input order is kept, and an empty input gives an empty list.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.assembly.GanttAssembly;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class BarTypeRowFilter implements RowFilter {
  private final Predicate<BarType> myBarTypePredicate;

  public BarTypeRowFilter(Predicate<BarType> barTypePredicate) {
    myBarTypePredicate = barTypePredicate;
  }

  @NotNull
  @Override
  public LongList filter(@NotNull LongList rows, @NotNull GanttAssembly assembly) {
    // A new list is always returned, even when every row passes, so the input list is never handed
    // back.
    LongArray res = new LongArray();
    for (LongIterator it: rows) {
      long row = it.value();
      BarType type = assembly.getType(row);
      if (myBarTypePredicate.test(type)) {
        res.add(row);
      }
    }
    return res;
  }
}
