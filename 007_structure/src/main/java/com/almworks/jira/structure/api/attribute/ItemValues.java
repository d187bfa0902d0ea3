package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.Nullable;

/**
 * Attribute values loaded for items, the item-keyed partner of {@link RowValues}.
 */
public interface ItemValues {
  /**
   * Holds nothing: every lookup returns null, meaning not loaded.
   */
  ItemValues EMPTY = new ItemValues() {
    @Nullable
    public <T> LoadedValue<T> getLoadedValue(@Nullable ItemIdentity itemId, @Nullable AttributeSpec<T> attribute) {
      return null;
    }

    @Override
    public String toString() {
      return "ItemValues.EMPTY";
    }
  };

  /**
   * Null when the attribute was not loaded for the item.
   */
  @Nullable
  <T> LoadedValue<T> getLoadedValue(@Nullable ItemIdentity itemId, @Nullable AttributeSpec<T> attribute);
}
