package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ItemIdSerializer {
  /**
   * Matches "issue", "type/longId" or "type//stringId". The digits must be non-negative decimals.
   */
  private static final Pattern ITEM_ID_PATTERN = Pattern.compile("(\\d+)(?:/(?:(\\d+)|/(.+)))?");

  /**
   * Serializes item identity into string representation which can be saved to the database.
   *
   * If {@code registry} is provided, item types will be saved as dictionary ids.
   * Otherwise, item types are simplified to the default format, and stored as strings.
   * See {@link #deserializeItemId(String, ItemTypeRegistry)} for further details.
   *
   * Examples:
   * 1) item with type id 10001 and long id 10002 is 10001/10002
   * 2) item with type id 10001 and string id idea1 is 10001//idea1
   * 3) issue with id 10003 is just 10003 (no dictionary id)
   *
   * @param itemId   item identity to serialize
   * @param registry registry for serializing item type ids.
   *                 Should be passed if we need to explicitly read or write the type id in the database
   * @return string representation of item id
   */
  public static String serializeItemId(@NotNull ItemIdentity itemId, @Nullable ItemTypeRegistry registry) {
    // Issues are always written as a bare id, even when a registry is given.
    if (CoreIdentities.isIssue(itemId)) {
      return Long.toString(itemId.getLongId());
    }
    // Without a registry the type goes out as a string. The result may not match ITEM_ID_PATTERN,
    // so it cannot always be read back with deserializeItemId.
    if (registry == null) {
      return CoreItemTypes.simplifyType(itemId.toString());
    }
    StringBuilder sb = new StringBuilder();
    // Can add a new type to the registry as a side effect.
    sb.append(registry.getOrCreateTypeId(itemId.getItemType()));
    sb.append('/');
    if (itemId.isLongId()) {
      sb.append(itemId.getLongId());
    } else if (itemId.isStringId()) {
      sb.append('/').append(itemId.getStringId());
    }
    return sb.toString();
  }

  /**
   * Deserializes item identity from its string representation.
   *
   * See {@link #serializeItemId(ItemIdentity, ItemTypeRegistry)} for examples.
   *
   * @param serialized string id to parse
   * @param registry   type registry for parsing item type ids.
   * @return restored item identity
   * @throws IllegalArgumentException if {@code serialized} is invalid
   */
  @NotNull
  public static ItemIdentity deserializeItemId(@NotNull String serialized, @NotNull ItemTypeRegistry registry) {
    Matcher m = ITEM_ID_PATTERN.matcher(serialized);
    if (!m.matches()) {
      throw new IllegalArgumentException("Illegal serialized item identity: " + serialized);
    }
    // Throws NumberFormatException, a subclass of IllegalArgumentException, for values beyond the
    // long range.
    long typeOrIssueId = Long.parseLong(m.group(1));
    String longId = m.group(2);
    String stringId = m.group(3);
    // A bare number always means an issue.
    if (longId == null && stringId == null) {
      return CoreIdentities.issue(typeOrIssueId);
    }
    // Throws ArithmeticException if the type id does not fit in an int.
    String itemType = registry.getTypeKey(Math.toIntExact(typeOrIssueId));

    if (longId != null) {
      return ItemIdentity.longId(itemType, Long.parseLong(longId));
    }
    return ItemIdentity.stringId(itemType, stringId);
  }
}
