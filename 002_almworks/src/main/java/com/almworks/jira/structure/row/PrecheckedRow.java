/*
 * Rows that record, when created, whether their item is known to be visible. createRow picks the
 * form: unknown visibility gives a SimpleRow; visible gives a Visible row that resolves its item
 * lazily through resolveUnchecked; invisible gives a row whose getItem always returns null.
 * isItemVisibleForSure unwraps TransientRow layers before testing for the Visible form.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PrecheckedRow implements StructureRow {
  protected final long myRowId;
  protected final ItemIdentity myItemId;
  protected final long mySemantics;

  public static StructureRow createRow(long rowId, ItemIdentity itemId, long semantics, ItemResolver resolver, Boolean itemVisible) {
    if (itemVisible == null)
      return new SimpleRow(rowId, itemId, semantics, resolver);
    if (itemVisible)
      return new Visible(rowId, itemId, semantics, resolver);
    return new Invisible(rowId, itemId, semantics);
  }

  /**
   * The private constructor limits subclasses to the two nested classes.
   */
  private PrecheckedRow(long rowId, ItemIdentity itemId, long semantics) {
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
   * True only for rows created as Visible, even when they are wrapped in TransientRows. Rows
   * created as SimpleRow give false even if their item is visible.
   */
  public static boolean isItemVisibleForSure(StructureRow row) {
    return TransientRow.getDelegate(row) instanceof Visible;
  }

  public static final class Invisible extends PrecheckedRow {
    public Invisible(long rowId, ItemIdentity itemId, long semantics) {
      super(rowId, itemId, semantics);
    }

    @Nullable
    public <I> I getItem(@NotNull Class<I> itemClass) {
      return null;
    }

    public String toString() {
      return "InvisibleRow[" + myRowId + ":" + myItemId + ":" + mySemantics + "]";
    }
  }

  public static final class Visible extends PrecheckedRow {
    private final ItemResolver myResolver;
    /**
     * Written after myItem inside the lock, so a reader that sees true also sees the resolved item
     * without taking the lock.
     */
    private volatile boolean myItemLoaded;
    private Object myItem;

    public Visible(long rowId, ItemIdentity itemId, long semantics, ItemResolver resolver) {
      super(rowId, itemId, semantics);
      myResolver = resolver;
    }

    @Nullable
    public <I> I getItem(@NotNull Class<I> itemClass) {
      if (!myItemLoaded) {
        synchronized (this) {
          if (!myItemLoaded) {
            try {
              myItem = myResolver.resolveUnchecked(myItemId);
            } finally {
              // Set in finally so that a failed resolve is never retried. The exception propagates
              // once, and later calls return null.
              myItemLoaded = true;
            }
          }
        }
      }
      // Null when the item is absent or is not an instance of the requested class.
      return itemClass.isInstance(myItem) ? itemClass.cast(myItem) : null;
    }

    public String toString() {
      return "VisibleRow[" + myRowId + ":" + myItemId + ":" + mySemantics + "]";
    }
  }
}
