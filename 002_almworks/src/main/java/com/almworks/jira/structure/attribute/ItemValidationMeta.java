package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * What an item value cache was validated against: the version of the items (changes of items up to
 * it are applied) and the cache sequence its values are stamped with.
 */
public class ItemValidationMeta {
  /**
   * The two versions move separately: an empty item update advances the items version and keeps
   * the cache sequence.
   */
  private final DataVersion myItemsVersion;
  private final DataVersion myCacheSequence;

  public ItemValidationMeta(@NotNull DataVersion itemsVersion, @NotNull DataVersion cacheSequence) {
    myItemsVersion = itemsVersion;
    myCacheSequence = cacheSequence;
  }

  @NotNull
  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }

  @NotNull
  public DataVersion getCacheSequence() {
    return myCacheSequence;
  }

  @Override
  public String toString() {
    return "ItemValidationMeta(items " + myItemsVersion + ", sequence " + myCacheSequence + ")";
  }
}
