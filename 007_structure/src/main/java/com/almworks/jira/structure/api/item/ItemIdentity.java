package com.almworks.jira.structure.api.item;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies an item: its type (a complete module key, like {@code com.almworks.jira.structure:type-issue})
 * and either a long ID or a string ID. The text form is {@code type/123} for long IDs and {@code type//abc}
 * for string IDs; {@link #parse} reads it back.
 */
public abstract class ItemIdentity {
  /**
   * Equal to CoreIdentities.MISSING_ITEM, since it has the same type string and ID 0.
   */
  public static final ItemIdentity ITEM_ZERO = new LongIdentity("com.almworks.jira.structure:type-missing", 0);

  @NotNull
  protected final String myItemType;

  private ItemIdentity(@NotNull String itemType) {
    // A slash in the type would make the text form ambiguous, because parse splits at the first
    // slash.
    if (itemType == null || itemType.isEmpty() || itemType.indexOf('/') >= 0) {
      throw new IllegalArgumentException("bad item type: " + itemType);
    }
    myItemType = itemType;
  }

  @NotNull
  public static ItemIdentity longId(@NotNull String itemType, long id) {
    return new LongIdentity(itemType, id);
  }

  @NotNull
  public static ItemIdentity stringId(@NotNull String itemType, @NotNull String id) {
    return new StringIdentity(itemType, id);
  }

  @NotNull
  public static ItemIdentity parse(@Nullable String text) throws ParseException {
    if (text == null) throw new ParseException("null item identity", 0);
    int k = text.indexOf('/');
    // No slash, or a slash at position 0 (an empty type), fails with offset 0.
    if (k <= 0) throw new ParseException("cannot parse item identity: " + text, 0);
    String type = text.substring(0, k);
    // A slash right after the first one marks a string ID. Only the first slash splits, so
    // "t//a/b" gives ID "a/b", and "t//" gives an empty string ID.
    if (k + 1 < text.length() && text.charAt(k + 1) == '/') {
      return new StringIdentity(type, text.substring(k + 2));
    }
    try {
      // Example: "t/10" gives long ID 10, and "t/-1" reads the -1 placeholders back; "t/" and
      // "t/abc" fail with the offset just past the slash.
      return new LongIdentity(type, Long.parseLong(text.substring(k + 1)));
    } catch (NumberFormatException e) {
      throw new ParseException("cannot parse item identity: " + text, k + 1);
    }
  }

  @NotNull
  public String getItemType() {
    return myItemType;
  }

  public abstract boolean isLongId();

  public abstract boolean isStringId();

  /**
   * @return the long ID, or 0 if this is a string identity
   */
  public abstract long getLongId();

  /**
   * @return the string ID, or null if this is a long identity
   */
  @Nullable
  public abstract String getStringId();

  /**
   * @return the text form with the item type shortened for the core types, for logs and display
   */
  @NotNull
  public String toSimplifiedString() {
    return CoreItemTypes.simplifyType(toString());
  }

  /**
   * Identity with a numeric ID; its text form is type/id.
   */
  public static final class LongIdentity extends ItemIdentity {
    private final long myId;

    public LongIdentity(@NotNull String itemType, long id) {
      super(itemType);
      myId = id;
    }

    public boolean isLongId() {
      return true;
    }

    public boolean isStringId() {
      return false;
    }

    public long getLongId() {
      return myId;
    }

    public String getStringId() {
      return null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // A long and a string identity are never equal, even with the same type.
      if (!(o instanceof LongIdentity)) return false;
      LongIdentity that = (LongIdentity) o;
      return myId == that.myId && myItemType.equals(that.myItemType);
    }

    @Override
    public int hashCode() {
      return myItemType.hashCode() * 31 + Long.hashCode(myId);
    }

    @Override
    public String toString() {
      return myItemType + '/' + myId;
    }
  }

  /**
   * Identity with a string ID, which may be empty or contain slashes; its text form is type//id.
   */
  public static final class StringIdentity extends ItemIdentity {
    @NotNull
    private final String myId;

    public StringIdentity(@NotNull String itemType, @NotNull String id) {
      super(itemType);
      // The annotation alone does not stop a null at run time, so it is checked here.
      if (id == null) throw new IllegalArgumentException("null string id for " + itemType);
      myId = id;
    }

    public boolean isLongId() {
      return false;
    }

    public boolean isStringId() {
      return true;
    }

    /**
     * Every string identity returns 0 here, so 0 does not mean a long ID of 0; check isLongId
     * first.
     */
    public long getLongId() {
      return 0;
    }

    @NotNull
    public String getStringId() {
      return myId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StringIdentity)) return false;
      StringIdentity that = (StringIdentity) o;
      return myId.equals(that.myId) && myItemType.equals(that.myItemType);
    }

    @Override
    public int hashCode() {
      return myItemType.hashCode() * 31 + myId.hashCode();
    }

    @Override
    public String toString() {
      return myItemType + "//" + myId;
    }
  }
}
