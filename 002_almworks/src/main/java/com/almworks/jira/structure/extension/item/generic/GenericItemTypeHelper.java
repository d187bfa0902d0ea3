package com.almworks.jira.structure.extension.item.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links to generic items: an item's URL is its details page, the REST resource {@code /genericItem/details/{itemType}/{id}}
 * that shows the item's fields.
 */
public class GenericItemTypeHelper {
  private GenericItemTypeHelper() {
  }

  @NotNull
  public static String getGenericItemUrl(@NotNull ItemIdentity itemId, @NotNull GenericItem item, @NotNull String baseUrl) {
    // Only the identity goes into the URL, and %d needs its numeric id. For example, base B, type
    // T and id 42 give B/rest/structure/2.0/genericItem/details/T/42.
    return String.format("%s/rest/structure/2.0/genericItem/details/%s/%d", baseUrl, itemId.getItemType(), itemId.getLongId());
  }

  /** The key that messages show for a generic item: "#" and its id; null for an identity without a numeric id. */
  @Nullable
  public static String getGenericItemKey(@NotNull ItemIdentity itemId) {
    return itemId.isLongId() ? "#" + itemId.getLongId() : null;
  }
}
