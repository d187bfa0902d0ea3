package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row that knows its item's identity but not the item: {@link #getItem} gives null.
 */
public class ShallowRow implements StructureRow {
  private final long myRowId;
  @NotNull
  private final ItemIdentity myItemId;
  private final long mySemantics;

  public ShallowRow(long rowId, @NotNull ItemIdentity itemId, long semantics) {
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

  @Nullable
  public <I> I getItem(@NotNull Class<I> itemClass) {
    // Always null, for any class: this row holds neither an item nor a resolver.
    return null;
  }

  @Override
  public String toString() {
    // The same form ROW_ZERO uses: the row ID, a colon, then the item identity's text.
    return myRowId + ":" + myItemId;
  }
}
