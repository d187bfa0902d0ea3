package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One change of a generic item: the item after the change and before it (none for a creation), who made it and when.
 * The id is the stored record's id, null until the record is stored.
 */
public class GenericItemHistoryRecord {
  @Nullable
  private final Integer myId;
  @NotNull
  private final ItemIdentity myItemId;
  @NotNull
  private final GenericItem myNewItem;
  /**
   * Null for a creation. isCreate is a separate flag and is not derived from this field.
   */
  @Nullable
  private final GenericItem myOldItem;
  @Nullable
  private final String myAuthorKey;
  /**
   * Kept as given; no unit or range is checked here.
   */
  private final long myTimestamp;
  private final boolean myCreate;

  public GenericItemHistoryRecord(@Nullable Integer id, @NotNull ItemIdentity itemId, @NotNull GenericItem newItem,
    @Nullable GenericItem oldItem, @Nullable String authorKey, long timestamp, boolean create)
  {
    myId = id;
    myItemId = itemId;
    myNewItem = newItem;
    myOldItem = oldItem;
    myAuthorKey = authorKey;
    myTimestamp = timestamp;
    myCreate = create;
  }

  @Nullable
  public Integer getId() {
    return myId;
  }

  @NotNull
  public ItemIdentity getItemId() {
    return myItemId;
  }

  @NotNull
  public GenericItem getNewItem() {
    return myNewItem;
  }

  @Nullable
  public GenericItem getOldItem() {
    return myOldItem;
  }

  @Nullable
  public String getAuthorKey() {
    return myAuthorKey;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  public boolean isCreate() {
    return myCreate;
  }

  @Override
  public String toString() {
    // The old and new items are left out; a missing author shows as "null".
    return "GenericItemHistoryRecord{" + myId + ", " + myItemId + (myCreate ? ", created" : "") + " by " + myAuthorKey + " at " + myTimestamp + "}";
  }
}
