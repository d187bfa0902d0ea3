package com.almworks.jira.structure.api.item;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type of items that rows can hold (issues, projects, folders...): how to get an item by its identity and
 * whether a user may see it.
 */
public interface StructureItemType<T> {
  /**
   * @return the item, or null if it does not exist
   */
  @Nullable
  T accessItem(@NotNull ItemIdentity itemId);

  /**
   * GenericItemType passes this on to the generic item manager; the user may be null.
   */
  boolean isVisible(@NotNull T item, @Nullable ApplicationUser user);

  /** Gives the consumer each item that exists; types that can read many items at once override this. */
  default void accessItems(@NotNull Collection<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, T> consumer) {
    // IDs whose item does not exist are skipped, so the consumer may get fewer calls than there
    // are IDs; the order is the collection's.
    for (ItemIdentity itemId : itemIds) {
      T item = accessItem(itemId);
      if (item != null) consumer.accept(itemId, item);
    }
  }
}
