/*
 * Turns item identities into item objects by finding the item type for each identity and asking it
 * to access the item, then, when a class is requested, keeping only values of that class the
 * current user may see. Single lookups go through resolveOne; batch lookups go through
 * resolveMany, which groups identities by type string so that bulk-capable types get one call per
 * group. Errors are logged and give null or no result instead of propagating. checkValue is the
 * filter applied to every accessed value on both paths.
 */
package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemResolverImpl implements ItemResolver {

  private static final Logger logger = LoggerFactory.getLogger(ItemResolverImpl.class);

  private final ExtensionService myExtensionService;

  public ItemResolverImpl(ExtensionService extensionService) {
    myExtensionService = extensionService;
  }

  @Nullable
  @Override
  public <T> T resolveItem(@Nullable ItemIdentity itemId, @NotNull Class<T> itemClass) {
    return resolveOne(itemId, Objects.requireNonNull(itemClass));
  }

  @Nullable
  @Override
  public Object resolveUnchecked(@Nullable ItemIdentity itemId) {
    return resolveOne(itemId, null);
  }

  @Override
  public <T> void resolveItems(@NotNull Collection<ItemIdentity> itemIds, @NotNull Class<T> itemClass, @NotNull BiConsumer<ItemIdentity, T> consumer) {
    resolveMany(itemIds, Objects.requireNonNull(itemClass), Objects.requireNonNull(consumer));
  }

  @Override
  public void resolveItemsUnchecked(@NotNull Collection<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, Object> consumer) {
    resolveMany(itemIds, null, Objects.requireNonNull(consumer));
  }

  @Nullable
  private <T> T resolveOne(@Nullable ItemIdentity itemId, @Nullable Class<T> itemClass) {
    // A null id gives null without looking up any item type.
    if (itemId == null) {
      return null;
    }
    try {
      StructureItemType itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);
      if (itemType == null) {
        return null;
      } else {
        return checkValue(itemType.accessItem(itemId), itemType, itemClass, StructureAuth.getUser());
      }
    } catch (Exception | LinkageError e) {
      logger.warn("Error resolving item " + itemId, e);
      return null;
    }
  }

  private <T> void resolveMany(@NotNull Collection<ItemIdentity> itemIds, @Nullable Class<T> itemClass, @NotNull BiConsumer<ItemIdentity, T> consumer) {
    if (itemIds.isEmpty()) {
      return;
    }
    // A one-element batch reuses resolveOne, so the consumer gets exactly one call for that id,
    // possibly with null.
    if (itemIds.size() == 1) {
      ItemIdentity itemId = itemIds.iterator().next();
      T item = resolveOne(itemId, itemClass);
      consumer.accept(itemId, item);
    } else {
      // The user is read once for the whole batch and handed to every checkValue call.
      ApplicationUser user = StructureAuth.getUser(); // just an optimization
      // Groups by type string; each id's flag starts false and is set to true once the bulk access
      // reports it.
      Map<String, Map<ItemIdentity, Boolean>> grouped = itemIds
              .stream()
              .collect(Collectors.groupingBy(ItemIdentity::getItemType,
                      Collectors.toMap(Function.identity(), x -> false)));
      for (Map.Entry<String, Map<ItemIdentity, Boolean>> entry : grouped.entrySet()) {
        String itemTypeString = entry.getKey();
        // The item type gets a read-only view, while the flags are updated through the underlying
        // map.
        Set<ItemIdentity> itemIdentities = Collections.unmodifiableSet(entry.getValue().keySet());
        try {
          StructureItemType itemType = myExtensionService.getStructureItemTypes().getItemType(itemTypeString);
          if (itemType instanceof BulkAccessibleItemType) {
            ((BulkAccessibleItemType<?>) itemType).accessItems(itemIdentities, (id, item) -> {
              // some items may not be returned by accessItems at all
              entry.getValue().computeIfPresent(id, (k, v) -> true); // set the item handled
              consumer.accept(id, checkValue(item, itemType, itemClass, user));
            });
            // Every requested id the bulk call skipped still gets one consumer call with null.
            entry.getValue().forEach((id, isProcessed) -> {
              if (!isProcessed) {
                consumer.accept(id, null); // handle the items that were not returned by accessItems
              }
            });
          } else {
            // An unknown type string produces no consumer calls at all for that group's ids.
            if (itemType != null) {
              for (ItemIdentity itemIdentity : itemIdentities) {
                consumer.accept(itemIdentity, checkValue(itemType.accessItem(itemIdentity), itemType, itemClass, user));
              }
            }
          }
        } catch (Exception | LinkageError e) {
          // An error ends only the current group: ids already passed to the consumer keep their
          // results, the rest of that group get no call, and later groups still run.
          logger.warn("Error resolving items of type " + itemTypeString, e);
        }
      }
    }
  }

  @Nullable
  private <T> T checkValue(@Nullable Object item, @NotNull StructureItemType itemType, @Nullable Class<T> itemClass, @Nullable ApplicationUser user) {
    if (item == null) {
      return null;
    }
    // Unchecked resolution returns the raw item with no visibility or class check.
    if (itemClass == null) {
      return (T) item;
    } else {
      // With security overridden the visibility check is skipped; otherwise an item that is hidden
      // from the user, or is not an instance of itemClass, gives null.
      if ((StructureAuth.isSecurityOverridden() || itemType.isVisible(item, user)) && itemClass.isInstance(item)) {
        return itemClass.cast(item);
      } else {
        return null;
      }
    }
  }
}
