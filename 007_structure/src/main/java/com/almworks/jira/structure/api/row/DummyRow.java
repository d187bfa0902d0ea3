package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row that carries its item object with it, for items that are not stored (yet), such as an item being created.
 */
public class DummyRow extends ShallowRow {
  @Nullable
  private final Object myItem;

  public DummyRow(long rowId, @NotNull ItemIdentity itemId, long semantics, @Nullable Object item) {
    super(rowId, itemId, semantics);
    myItem = item;
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    // isInstance is false for null, so a null item or one of another class gives null instead of a
    // ClassCastException.
    return itemClass.isInstance(myItem) ? itemClass.cast(myItem) : null;
  }
}
