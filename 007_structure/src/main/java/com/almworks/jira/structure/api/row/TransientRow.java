package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps another row and adds creator and original ids; row id, item and semantics come from the
 * delegate.
 */
public class TransientRow implements StructureRow {
  /**
   * Only the delegate is kept; row ID, item ID, semantics and item are read from it on every call.
   */
  private final StructureRow myDelegate;
  private final long myCreatorId;
  private final long myOriginalId;

  public TransientRow(@NotNull StructureRow delegate, long creatorId, long originalId) {
    myDelegate = delegate;
    myCreatorId = creatorId;
    myOriginalId = originalId;
  }

  @Override
  public long getRowId() {
    return myDelegate.getRowId();
  }

  @Override
  @NotNull
  public ItemIdentity getItemId() {
    return myDelegate.getItemId();
  }

  @Override
  public long getSemantics() {
    return myDelegate.getSemantics();
  }

  @Override
  @Nullable
  public <I> I getItem(@NotNull Class<I> itemClass) {
    return myDelegate.getItem(itemClass);
  }

  public long getCreatorId() {
    return myCreatorId;
  }

  public long getOriginalId() {
    return myOriginalId;
  }

  @Override
  public String toString() {
    // E.g. row 5, semantics 1, creator 3 and original 7 print as TransientRow[5:<item>:1:3:7].
    return "TransientRow[" + getRowId() + ":" + getItemId() + ":" + getSemantics() + ":" +
      myCreatorId + ":" + myOriginalId + "]";
  }

  /**
   * Returns 0 for any row that is not a TransientRow.
   */
  public static long getCreatorId(StructureRow row) {
    // A null row is not an instance either, so it also gives 0.
    return row instanceof TransientRow ? ((TransientRow) row).getCreatorId() : 0L;
  }

  public static long getOriginalId(StructureRow row) {
    // Like getCreatorId, this gives 0 for null or for any row that is not a TransientRow.
    return row instanceof TransientRow ? ((TransientRow) row).getOriginalId() : 0L;
  }

  /**
   * Unwraps nested TransientRows down to the innermost row that is not one.
   */
  public static StructureRow getDelegate(StructureRow row) {
    // Follows any depth of nesting; the static getters above read only the outermost wrapper's
    // IDs.
    while (row instanceof TransientRow)
      row = ((TransientRow)row).myDelegate;
    return row;
  }
}
