/*
 * Answers attribute reads and writes for one forest without any shared cache, keeping every value
 * in one private matrix owned by this accessor. The forest, its generation meta and the items
 * version are all fixed at construction. Locking and staleness checks do nothing here. Broken
 * attributes are only remembered in a local set.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.services.generator.ForestGenerationMeta;
import com.almworks.jira.structure.services.generator.VersionedForestWithGenerationMeta;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

class UncachedAccessor implements CacheAccessor {
  private final VersionedForest myForest;
  private final ForestGenerationMeta myForestMeta;
  private final DataVersion myItemsVersion;
  private final RowValueMatrix myUncachedStorage = new RowValueMatrix();
  private final Set<AttributeSpec<?>> myBrokenAttributes = new HashSet<>();
  /**
   * Built once from the row manager; uniqueness checks pass it the forest and its version.
   */
  private final ItemCounts myItemCounts;

  public UncachedAccessor(VersionedForestWithGenerationMeta forestWithMeta, DataVersion itemsVersion, RowManager rowManager) {
    myForest = forestWithMeta.getVersionedForest();
    myForestMeta = forestWithMeta.getMeta();
    myItemsVersion = itemsVersion;
    myItemCounts = new ItemCounts(rowManager);
  }

  @Override
  public DataVersion getForestVersion() {
    return myForest.getVersion();
  }

  @Override
  public DataVersion getItemsVersion() {
    return myItemsVersion;
  }

  @Override
  @Nullable
  public <T> AttributeValue<T> getValue(long row, AttributeSpec<T> spec) throws OutdatedCacheException {
    // Every read goes to the private matrix, so a value is found only if setValue stored it
    // earlier on this accessor.
    return myUncachedStorage.getValue(row, spec);
  }

  @Override
  public <T> void setValue(long rowId, AttributeLoaderInfo<T> attribute, AttributeValue<T> value) throws OutdatedCacheException {
    // The caching strategy is ignored here, and every value goes to the private matrix.
    myUncachedStorage.putValue(rowId, attribute.getSpec(), value);
  }

  @Override
  public boolean fill(LongList rows, Collection<AttributeLoaderInfo<?>> attributes, RowValueMatrix result) throws OutdatedCacheException {
    int r = myUncachedStorage.fill(rows, AttributeLoaderInfo.SPEC.image(attributes), result);
    // Complete only when every cell was copied. With no rows or no attributes, the product is 0
    // and the matrix copies nothing, so the answer is true.
    return r == attributes.size() * rows.size();
  }

  @Override
  public List<AttributeLoaderInfo<?>> fillRow(long rowId, Collection<AttributeLoaderInfo<?>> attributes, LongSet wantedRows, RowValueMatrix result)
    throws OutdatedCacheException
  {
    return myUncachedStorage.fillRow(rowId, attributes, wantedRows, result);
  }

  @Override
  public boolean hasAllColumnValues(LongList rowIds, AttributeLoaderInfo<?> attribute) {
    return myUncachedStorage.hasAllColumnValues(rowIds, attribute);
  }

  @Override
  public void lockAttributes(Collection<AttributeLoaderInfo<?>> attributes) {
  }

  @Override
  public void releaseAttributes(Collection<AttributeLoaderInfo<?>> attributes) {

  }

  @Override
  public RowLock lockAggregates(long rowId) throws InterruptedException, OutdatedCacheException {
    // No lock is taken; the shared UNLOCKED value is returned for every row.
    return RowLock.UNLOCKED;
  }

  @Override
  public RowLock lockPropagates(long rowId) throws InterruptedException, OutdatedCacheException {
    return RowLock.UNLOCKED;
  }

  @Override
  public void checkOutdated() throws OutdatedCacheException {
  }

  @Override
  public Forest getForest() {
    return myForest.getForest();
  }

  @Override
  @Nullable
  public ForestGenerationMeta getForestGenerationMeta() {
    return myForestMeta;
  }

  @Override
  public boolean reportBrokenAttribute(AttributeSpec<?> spec) {
    // Returns true only the first time a spec is reported on this accessor, because the set
    // ignores duplicates.
    return myBrokenAttributes.add(spec);
  }

  @Override
  public boolean isUniqueInForest(ItemIdentity itemId) {
    // getForest and getForestVersion both read the same versioned forest, so the forest and
    // version passed together match.
    return myItemCounts.isUnique(itemId, getForest(), getForestVersion());
  }
}
