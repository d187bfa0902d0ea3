package com.almworks.jira.structure.api2g.item;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type of items that rows can hold (issues, groups, generators...): how to get an item by its identity and
 * whether a user may see it.
 */
public interface StructureItemType<T> {
  /**
   * @return the item, or null if it does not exist
   */
  @Nullable
  T accessItem(@NotNull ItemIdentity itemId);

  /**
   * Called on items that accessItem returned. The user may be null.
   */
  boolean isVisible(@NotNull T item, @Nullable ApplicationUser user);
}
