package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads values that depend only on the item (the same for every row of the item).
 */
public interface ItemAttributeLoader<T> extends AttributeLoader<T> {
  /**
   * Says which item types this loader gives values for.
   */
  boolean isItemTypeSupported(@NotNull String itemType);

  /** Called before the values of these items are loaded, to load them in bulk. */
  default void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
  }

  /**
   * The value is the same on every row of the item, so one result serves them all.
   */
  @Nullable
  AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context);
}
