package com.almworks.jira.structure.api2g.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * An item forest that does not change: {@link #copy} takes a snapshot of the forest and of its rows.
 */
@Immutable
public final class ImmutableItemForest implements ItemForest {
  private final Forest myForest;
  private final Map<Long, StructureRow> myRows;

  /**
   * Takes the map as given, without copying it. Callers must pass a map that nothing else changes
   * afterwards; the builder passes a fresh copy.
   */
  ImmutableItemForest(Forest forest, Map<Long, StructureRow> rows) {
    myForest = forest;
    myRows = rows;
  }

  @NotNull
  public static ImmutableItemForest copy(@NotNull ItemForest source) {
    // An immutable forest is returned as it is, since it cannot change under the caller.
    if (source instanceof ImmutableItemForest)
      return (ImmutableItemForest) source;
    // Each row id and its depth are copied into new arrays. The row objects are stored as the
    // source returns them. For a forest of rows 5, 7 at depths 0, 1, the arrays are [5, 7] and [0,
    // 1].
    Forest forest = source.getForest();
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rowMap = new HashMap<Long, StructureRow>();
    for (int i = 0; i < forest.size(); i++) {
      long row = forest.getRow(i);
      rows.add(row);
      depths.add(forest.getDepth(i));
      // Only ids in the forest are looked up, so later getRow calls for other ids fail.
      rowMap.put(row, source.getRow(row));
    }
    return new ImmutableItemForest(new ArrayForest(rows, depths, true), rowMap);
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  public StructureRow getRow(long rowId) {
    StructureRow row = myRows.get(rowId);
    // Unknown ids fail loudly rather than returning null, which keeps the @NotNull contract.
    if (row == null)
      throw new IllegalArgumentException("no row " + rowId + " in " + myForest);
    return row;
  }

  @Override
  public String toString() {
    return String.valueOf(myForest);
  }
}
