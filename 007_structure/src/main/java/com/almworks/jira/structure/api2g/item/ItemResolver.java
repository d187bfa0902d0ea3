package com.almworks.jira.structure.api2g.item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets the object an item identity stands for (an issue, a project, a generator...), through the item type
 * registered for the identity's item type.
 */
public interface ItemResolver {
  /**
   * @return the item if it exists, is visible to the current user and is of the given class; else null
   */
  @Nullable
  <T> T resolveItem(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass);

  /** The item as its item type gives it, whatever its class; null if it does not exist or is not visible. */
  @Nullable
  Object resolveUnchecked(@Nullable ItemIdentity itemId);
}
