package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import java.util.Collection;
import java.util.function.BiConsumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns item identities into item objects; the single-item methods accept a null identity, the
 * bulk ones a non-null collection.
 */
public interface ItemResolver {
  <T> T resolveItem(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass);

  Object resolveUnchecked(@Nullable ItemIdentity itemId);

  <T> void resolveItems(@NotNull Collection<ItemIdentity> itemIds, @NotNull Class<T> itemClass, @NotNull BiConsumer<ItemIdentity, T> consumer);

  void resolveItemsUnchecked(@NotNull Collection<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, Object> consumer);
}
