package com.almworks.jira.structure.api.forest.item;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An item forest that holds its rows itself and does not change.
 */
public final class ImmutableItemForest implements ItemForest {
  /**
   * Shared empty instance; its forest is immutable, so it cannot be changed through getForest.
   */
  public static final ImmutableItemForest EMPTY = new ImmutableItemForest(new ArrayForest().makeImmutable(), Collections.emptyMap());

  @NotNull
  private final Forest myForest;
  @NotNull
  private final Map<Long, StructureRow> myRows;

  /**
   * Stores both as given, with no copy and no check; use of() to get a checked, immutable copy.
   */
  public ImmutableItemForest(@NotNull Forest forest, @NotNull Map<Long, StructureRow> rows) {
    myForest = forest;
    myRows = rows;
  }

  /** A forest of the given rows; every row of the forest must be in the map. */
  @NotNull
  public static ImmutableItemForest of(@NotNull Forest forest, @NotNull Map<Long, StructureRow> rows) {
    // A mutable forest is copied before freezing, so later changes by the caller cannot reach this
    // one.
    Forest f = forest.isImmutable() ? forest : forest.copy().makeImmutable();
    // Only rows of the forest are kept; extra map entries are dropped.
    Map<Long, StructureRow> map = new HashMap<>();
    for (int i = 0; i < f.size(); i++) {
      long rowId = f.getRow(i);
      StructureRow row = rows.get(rowId);
      if (row == null) throw new IllegalArgumentException("no row " + rowId + " for " + f);
      map.put(rowId, row);
    }
    return new ImmutableItemForest(f, map);
  }

  /** A forest of one row. */
  @NotNull
  public static ImmutableItemForest of(@NotNull StructureRow row) {
    return new ImmutableItemForest(new ArrayForest(row.getRowId()).makeImmutable(), Collections.singletonMap(row.getRowId(), row));
  }

  @NotNull
  public static ImmutableItemForest copy(@NotNull ItemForest source) {
    // Already immutable, so the same instance is returned instead of a copy.
    if (source instanceof ImmutableItemForest) return (ImmutableItemForest) source;
    return rearrangeItemForest(source, source.getForest());
  }

  /** The subtree of the given row, with its rows. */
  @NotNull
  public static ImmutableItemForest copySubtree(@NotNull ItemForest source, long rowId) {
    return rearrangeItemForest(source, source.getForest().subtree(rowId));
  }

  /** The given forest with the rows taken from the source; every row of the forest must be in the source. */
  @NotNull
  public static ImmutableItemForest rearrangeItemForest(@NotNull ItemForest source, @NotNull Forest forest) {
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    Map<Long, StructureRow> rowMap = new HashMap<>();
    for (int i = 0; i < forest.size(); i++) {
      long row = forest.getRow(i);
      rows.add(row);
      depths.add(forest.getDepth(i));
      // A row missing from the source fails here with MissingRowException, before anything is
      // built.
      rowMap.put(row, source.getRow(row));
    }
    // The lists were made here, so they are handed over as storage without another copy.
    return new ImmutableItemForest(new ArrayForest(rows, depths, true).makeImmutable(), rowMap);
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  public StructureRow getRow(long rowId) throws MissingRowException {
    StructureRow row = myRows.get(rowId);
    if (row == null) throw new MissingRowException(rowId, "no row " + rowId + " in " + myForest);
    return row;
  }

  @NotNull
  public Map<Long, StructureRow> toMap() {
    // Read-only view of the map this instance holds.
    return Collections.unmodifiableMap(myRows);
  }

  @Override
  public String toString() {
    return String.valueOf(myForest);
  }
}
