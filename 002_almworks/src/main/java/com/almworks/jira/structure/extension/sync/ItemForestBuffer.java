package com.almworks.jira.structure.extension.sync;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.row.PrecheckedRow;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A reusable buffer for the forest fragment that a synchronizer adds to the structure: rows of
 * items are appended in forest order, each at a given depth, and get temporary negative row IDs
 * (-1, -2, ...), which the forest update replaces with real ones.
 */
public class ItemForestBuffer implements ItemForest {
  private final ItemResolver myItemResolver;
  private final LongArray myRows = new LongArray();
  private final IntArray myDepths = new IntArray();
  private final Map<Long, StructureRow> myRowMap = new HashMap<>();

  public ItemForestBuffer(ItemResolver itemResolver) {
    myItemResolver = itemResolver;
  }

  /**
   * Appends a root row.
   *
   * @return the temporary row ID
   */
  public long add(@NotNull ItemIdentity itemId) {
    return add(itemId, 0);
  }

  /**
   * Appends a row at the given depth; it goes under the last row added at a smaller depth.
   *
   * @return the temporary row ID
   */
  public long add(@NotNull ItemIdentity itemId, int depth) {
    // IDs follow the row count: the first row is -1 and the third is -3. After clear() they start
    // again at -1, so an ID from before the clear names a different row.
    long rowId = -(myRows.size() + 1);
    myRows.add(rowId);
    myDepths.add(depth);
    // The row is resolved now with semantics 0, so getRow only reads the map.
    myRowMap.put(rowId, PrecheckedRow.createRow(rowId, itemId, 0, myItemResolver, null));
    return rowId;
  }

  public void clear() {
    myRows.clear();
    myDepths.clear();
    myRowMap.clear();
  }

  /**
   * A copy of the rows added so far, so it does not change when the buffer is reused.
   */
  @NotNull
  @Override
  public Forest getForest() {
    return new ArrayForest(new LongArray(myRows), new IntArray(myDepths), true);
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId) throws MissingRowException {
    // Only temporary IDs added since the last clear are found. Any other ID throws.
    StructureRow row = myRowMap.get(rowId);
    if (row == null)
      throw new MissingRowException(rowId);
    return row;
  }

  @Override
  public String toString() {
    return "ItemForestBuffer" + myRows + myDepths;
  }
}
