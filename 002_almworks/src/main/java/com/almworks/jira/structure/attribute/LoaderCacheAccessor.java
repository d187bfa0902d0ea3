package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A loading context that keeps the items it resolved, so that loaders of one request resolve each item once.
 * Loaders that come across an item object together with its identity offer it to the cache.
 */
public interface LoaderCacheAccessor {
  /** The item, resolved or taken from the cache; null if it cannot be resolved or is not of the class. */
  @Nullable
  default <I> I getItemFromCache(@NotNull ItemIdentity itemId, @NotNull Class<I> itemClass) {
    // A missing item and an item of another class both give null, since isInstance is false for
    // null.
    Object item = getItemFromCacheUnchecked(itemId);
    return itemClass.isInstance(item) ? itemClass.cast(item) : null;
  }

  @Nullable
  Object getItemFromCacheUnchecked(@NotNull ItemIdentity itemId);

  /** Offers an item object found by a loader; an item already cached stays. */
  void putItemToCacheUnchecked(@NotNull ItemIdentity itemId, @Nullable Object value);

  boolean isCachedItem(@NotNull ItemIdentity itemId);

  /** Whether items of this identity are kept in the loading caches. */
  static boolean isSuitableForCaching(@Nullable ItemIdentity itemId) {
    // Any non-null identity qualifies.
    return itemId != null;
  }

  /**
   * Offers an item to the cache of the given context, if the context keeps one: the item object {@code value} is
   * cached under {@code extendedValue} when that is its identity.
   */
  static void considerItemCaching(@Nullable Object value, @Nullable Object extendedValue, @Nullable Object context) {
    // Nothing is offered for a null value, an extended value that is not an identity, or a context
    // that keeps no cache.
    if (value == null || !(extendedValue instanceof ItemIdentity) || !(context instanceof LoaderCacheAccessor)) return;
    ItemIdentity itemId = (ItemIdentity) extendedValue;
    if (isSuitableForCaching(itemId)) {
      ((LoaderCacheAccessor) context).putItemToCacheUnchecked(itemId, value);
    }
  }
}
