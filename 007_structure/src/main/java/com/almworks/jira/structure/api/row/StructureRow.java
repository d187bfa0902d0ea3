package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure row.
 *
 * @see RowManager
 */
@PublicApi
public interface StructureRow {
  /**
   * Null-object row with id 0 pointing at the zero item.
   */
  public static final StructureRow ROW_ZERO = new StructureRow() {
    // Every call on this row returns constants: id 0, ITEM_ZERO, semantics 0 and a null item for
    // any class.
    @Override
    public long getRowId() {
      return 0;
    }

    @NotNull
    @Override
    public ItemIdentity getItemId() {
      // ITEM_ZERO meets the @NotNull contract where a null identity would not.
      return ItemIdentity.ITEM_ZERO;
    }

    @Nullable
    @Override
    public <I> I getItem(@NotNull Class<I> itemClass) {
      return null;
    }

    @Override
    public long getSemantics() {
      return 0;
    }

    @Override
    public String toString() {
      // Prints as "0:" followed by ITEM_ZERO.
      return getRowId() + ":" + getItemId();
    }
  };

  /**
   * ROW_ZERO has ID 0 and the super-root row has Long.MAX_VALUE.
   */
  long getRowId();

  /**
   * @return item associated with this row
   */
  @NotNull
  ItemIdentity getItemId();

  /**
   * TransientRow passes this through from its delegate; ROW_ZERO and the super-root row both
   * report 0.
   */
  long getSemantics();

  /**
   * Returns the item of this row as an instance of the given class, or null if it is unavailable.
   */
  @Nullable
  <I> I getItem(@NotNull Class<I> itemClass);
}
