package com.almworks.jira.structure.api2g.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a small item forest of new rows, for example a fragment to add to a structure. The new rows
 * get temporary negative ids (-1, -2, ...) that say nothing about rows stored anywhere.
 */
public class ItemForestBuilderImpl {
  private final LongArray myRows = new LongArray();
  private final IntArray myDepths = new IntArray();
  private final Map<Long, StructureRow> myRowMap = new HashMap<Long, StructureRow>();
  private int myDepth;

  /**
   * Adds a row for the item at the current depth.
   */
  public ItemForestBuilderImpl nextRow(@NotNull ItemIdentity itemId, long semantics) {
    // New rows get ids -1, -2, -3... in the order added. A third row gets -(2 + 1) = -3, so the
    // ids never clash within one builder.
    long rowId = -(myRows.size() + 1);
    myRows.add(rowId);
    myDepths.add(myDepth);
    myRowMap.put(rowId, new NewRow(rowId, itemId, semantics));
    return this;
  }

  public ImmutableItemForest build() {
    // The arrays and the map are copied, so rows added after build do not change forests already
    // built.
    return new ImmutableItemForest(new ArrayForest(new LongArray(myRows), new IntArray(myDepths), true),
      new HashMap<Long, StructureRow>(myRowMap));
  }

  private static final class NewRow implements StructureRow {
    private final long myRowId;
    private final ItemIdentity myItemId;
    private final long mySemantics;

    NewRow(long rowId, ItemIdentity itemId, long semantics) {
      myRowId = rowId;
      myItemId = itemId;
      mySemantics = semantics;
    }

    public long getRowId() {
      return myRowId;
    }

    @NotNull
    public ItemIdentity getItemId() {
      return myItemId;
    }

    public long getSemantics() {
      return mySemantics;
    }

    /**
     * Always null: a new row has only its identity, with no item object to hand out.
     */
    @Nullable
    public <I> I getItem(@NotNull Class<I> itemClass) {
      return null;
    }

    @Override
    public String toString() {
      return myRowId + ":" + myItemId;
    }
  }
}
