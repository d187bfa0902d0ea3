package com.almworks.jira.structure.api2g.item;

import com.atlassian.annotations.PublicApi;

import java.text.ParseException;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies an item: its type (the complete key of the item type) and either a numeric or a string id.
 * The text form is {@code type/123} for numeric ids and {@code type//abc} for string ids; {@link #parse} reads it back.
 */
@PublicApi
@Immutable
public final class ItemIdentity {
  /**
   * Id 0 of a separate "missing" type, so it never equals an identity of a real item type.
   */
  public static final ItemIdentity ITEM_ZERO = longId("com.almworks.jira.structure:type-missing", 0);

  @NotNull private final String myItemType;
  private final long myLongId;
  @Nullable private final String myStringId;

  private ItemIdentity(@NotNull String itemType, long longId, @Nullable String stringId) {
    myItemType = itemType;
    myLongId = longId;
    myStringId = stringId;
  }

  @NotNull
  public static ItemIdentity longId(@NotNull String itemType, long id) {
    return new ItemIdentity(itemType, id, null);
  }

  @NotNull
  public static ItemIdentity stringId(@NotNull String itemType, @NotNull String id) {
    // String identities always carry long id 0. This keeps equals and hashCode, which include the
    // long id, consistent for them.
    return new ItemIdentity(itemType, 0, id);
  }

  /**
   * Splits at the first '/', so the type cannot contain '/'. "t/123" gives long id 123 and
   * "t//abc" gives string id "abc". A missing or leading '/' fails, and so does a non-numeric long
   * part, including "t/".
   */
  @NotNull
  public static ItemIdentity parse(@Nullable String text) throws ParseException {
    if (text == null) throw new ParseException("null item identity", 0);
    int k = text.indexOf('/');
    if (k <= 0) throw new ParseException("cannot parse item identity: " + text, 0);
    String type = text.substring(0, k);
    if (k + 1 < text.length() && text.charAt(k + 1) == '/') return stringId(type, text.substring(k + 2));
    try {
      return longId(type, Long.parseLong(text.substring(k + 1)));
    } catch (NumberFormatException e) {
      throw new ParseException("cannot parse item identity: " + text, k + 1);
    }
  }

  @NotNull
  public String getItemType() {
    return myItemType;
  }

  /**
   * True for every identity made by longId, whatever its numeric value.
   */
  public boolean isLongId() {
    return myStringId == null;
  }

  public boolean isStringId() {
    return myStringId != null;
  }

  public long getLongId() {
    return myLongId;
  }

  @Nullable
  public String getStringId() {
    return myStringId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ItemIdentity)) return false;
    ItemIdentity that = (ItemIdentity) o;
    return myLongId == that.myLongId && myItemType.equals(that.myItemType)
      && (myStringId == null ? that.myStringId == null : myStringId.equals(that.myStringId));
  }

  @Override
  public int hashCode() {
    int h = myItemType.hashCode();
    // Folds the 64-bit id into 32 bits, in the same way as Long.hashCode.
    h = 31 * h + (int) (myLongId ^ (myLongId >>> 32));
    return 31 * h + (myStringId == null ? 0 : myStringId.hashCode());
  }

  @Override
  public String toString() {
    // Produces the form that parse reads back: "/" before a long id and "//" before a string id.
    return myItemType + (myStringId == null ? "/" + myLongId : "//" + myStringId);
  }
}
