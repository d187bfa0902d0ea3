package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context of an item's value.
 */
public interface ItemAttributeContext extends DerivedAttributeContext {
  /**
   * This is the item whose value is loaded.
   */
  @NotNull
  ItemIdentity getItemId();

  /** The item as an object of the class, or null if it is not one (or not accessible). */
  @Nullable
  <I> I getItem(@NotNull Class<I> itemClass);
}
