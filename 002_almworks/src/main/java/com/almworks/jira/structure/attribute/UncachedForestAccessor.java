package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forest values of a forest that is not cached (an item forest given by the caller): the values live in this
 * accessor only, for one load.
 */
class UncachedForestAccessor implements ForestCacheAccessor {
  /** A load over an uncached forest starts from no values, so one sequence serves all its validation stamps. */
  private static final DataVersion SEQUENCE = new DataVersion(0, 1);

  private final ItemForest myItemForest;
  private final DataVersion myItemsVersion;
  /**
   * One storage per attribute spec, made on the first getAttributeValueCache. Values live only as
   * long as this accessor.
   */
  private final Map<AttributeSpec<?>, AttributeValueStorage<Long, ?>> myValues = new HashMap<>();
  @Nullable
  private Map<ItemIdentity, Integer> myItemCounts;

  UncachedForestAccessor(@NotNull ItemForest itemForest, @NotNull DataVersion itemsVersion) {
    myItemForest = itemForest;
    myItemsVersion = itemsVersion;
  }

  @NotNull
  @Override
  public Forest getForest() {
    return myItemForest.getForest();
  }

  @Nullable
  @Override
  public ForestGenerationMeta getForestGenerationMeta() {
    return null;
  }

  @NotNull
  @Override
  public ForestValidationMeta getValidationMeta() {
    // A new meta on each call, with the same items version and SEQUENCE in both sequence places.
    return new ForestValidationMeta(myItemsVersion, DataVersion.ZERO, SEQUENCE, SEQUENCE);
  }

  @Override
  public boolean isUniqueInForest(@NotNull ItemIdentity itemId) {
    // The counts are built on the first call and kept, so later changes to the forest are not
    // seen.
    if (myItemCounts == null) {
      Map<ItemIdentity, Integer> counts = new HashMap<>();
      for (LongIterator it : getForest().getRows()) {
        try {
          counts.merge(myItemForest.getRow(it.value()).getItemId(), 1, Integer::sum);
        } catch (MissingRowException e) {
          // a missing row shows no item
        }
      }
      myItemCounts = counts;
    }
    // An item absent from the forest counts 0 and is unique. Example: an item shown by rows 5 and
    // 9 counts 2, giving false.
    return myItemCounts.getOrDefault(itemId, 0) <= 1;
  }

  @Nullable
  @Override
  public <T> CachedValue<T> unsafeGetCachedValue(AttributeKey<T> key, Long row) {
    // Reading never makes a storage; an attribute never loaded gives null.
    AttributeValueStorage<Long, T> storage = storage(key.getSpec(), false);
    return storage == null ? null : storage.getValue(row);
  }

  @NotNull
  @Override
  public <T> CachedValueColumn<Long, T> getAttributeValueCache(AttributeLoaderInfo<T> info) {
    // Trailless, since nothing in this accessor is invalidated later.
    return new TraillessCachedValueColumn<>(storage(info.getSpec(), true));
  }

  @SuppressWarnings("unchecked")
  private <T> AttributeValueStorage<Long, T> storage(AttributeSpec<T> spec, boolean create) {
    return (AttributeValueStorage<Long, T>) (create ? myValues.computeIfAbsent(spec, s -> AttributeValueStorage.createUncached())
      : myValues.get(spec));
  }
}
