package com.almworks.structure.gantt;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;

import org.jetbrains.annotations.NotNull;

/**
 * The rows of a chart and what happened to them since the last calculation: added, changed, removed and
 * moved rows, and the rows whose items (or whose descendants) changed. A full one stands for a
 * calculation from scratch: every row counts as changed.
 */
public class RowsInfo {
  @NotNull private final LongSet myAllRowIds;
  @NotNull private final LongSet myAddedRowIds;
  @NotNull private final LongSet myChangedRowIds;
  @NotNull private final LongSet myRemovedRowIds;
  @NotNull private final LongSet myMovedRowIds;
  @NotNull private final LongSet myChangedItems;
  private final boolean myFull;

  private RowsInfo(@NotNull LongSet allRowIds, @NotNull LongSet addedRowIds, @NotNull LongSet changedRowIds,
    @NotNull LongSet removedRowIds, @NotNull LongSet movedRowIds, @NotNull LongSet changedItems, boolean full)
  {
    myAllRowIds = allRowIds;
    myAddedRowIds = addedRowIds;
    myChangedRowIds = changedRowIds;
    myRemovedRowIds = removedRowIds;
    myMovedRowIds = movedRowIds;
    myChangedItems = changedItems;
    myFull = full;
  }

  @NotNull
  public static RowsInfo full(@NotNull LongIterable rows) {
    // A full one uses a single set as both all rows and changed items, and leaves added, changed,
    // removed and moved empty, so callers must check isFull() instead of reading those sets.
    LongSet all = LongOpenHashSet.createFrom(rows);
    return new RowsInfo(all, LongSet.EMPTY, LongSet.EMPTY, LongSet.EMPTY, LongSet.EMPTY, all, true);
  }

  @NotNull
  public static RowsInfo partial(@NotNull LongSet allRowIds, @NotNull LongSet addedRowIds, @NotNull LongSet changedRowIds,
    @NotNull LongSet removedRowIds, @NotNull LongSet movedRowIds, @NotNull LongSet changedItems)
  {
    // The sets are kept as passed, not copied.
    return new RowsInfo(allRowIds, addedRowIds, changedRowIds, removedRowIds, movedRowIds, changedItems, false);
  }

  @NotNull
  public LongSet getAllRowIds() {
    return myAllRowIds;
  }

  @NotNull
  public LongSet getAddedRowIds() {
    return myAddedRowIds;
  }

  @NotNull
  public LongSet getChangedRowIds() {
    return myChangedRowIds;
  }

  @NotNull
  public LongSet getRemovedRowIds() {
    return myRemovedRowIds;
  }

  @NotNull
  public LongSet getMovedRowIds() {
    return myMovedRowIds;
  }

  @NotNull
  public LongSet getChangedItems() {
    return myChangedItems;
  }

  public boolean isFull() {
    return myFull;
  }

  @Override
  public String toString() {
    // A full one prints only its rows, since its change sets are empty.
    return myFull ? "RowsInfo{full, rows=" + myAllRowIds + "}" : "RowsInfo{rows=" + myAllRowIds + ", added=" + myAddedRowIds
      + ", changed=" + myChangedRowIds + ", removed=" + myRemovedRowIds + ", moved=" + myMovedRowIds + ", changedItems=" + myChangedItems + "}";
  }
}
