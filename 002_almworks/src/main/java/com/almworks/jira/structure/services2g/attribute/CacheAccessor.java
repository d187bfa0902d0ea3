/*
 * Gives attribute loading access to a value cache for one forest: forest and item versions,
 * per-row values read and written by spec, bulk filling into a RowValueMatrix, row locks for
 * aggregate and propagate work, and broken-attribute reporting. Most reads, writes and locks
 * declare OutdatedCacheException.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.services.generator.ForestGenerationMeta;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

interface CacheAccessor {
  DataVersion getForestVersion();

  DataVersion getItemsVersion();

  @Nullable
  <T> AttributeValue<T> getValue(long rowId, AttributeSpec<T> spec) throws OutdatedCacheException;

  void lockAttributes(Collection<AttributeLoaderInfo<?>> infos);

  void releaseAttributes(Collection<AttributeLoaderInfo<?>> infos);

  <T> void setValue(long rowId, AttributeLoaderInfo<T> info, AttributeValue<T> value) throws OutdatedCacheException;

  boolean fill(LongList rowIds, Collection<AttributeLoaderInfo<?>> infos, RowValueMatrix matrix) throws OutdatedCacheException;

  List<AttributeLoaderInfo<?>> fillRow(long rowId, Collection<AttributeLoaderInfo<?>> infos, LongSet aggregatableNodes, RowValueMatrix matrix) throws OutdatedCacheException;

  boolean hasAllColumnValues(LongList rowIds, AttributeLoaderInfo<?> info);

  RowLock lockAggregates(long rowId) throws InterruptedException, OutdatedCacheException;

  RowLock lockPropagates(long rowId) throws InterruptedException, OutdatedCacheException;

  void checkOutdated() throws OutdatedCacheException;

  Forest getForest();

  @Nullable
  ForestGenerationMeta getForestGenerationMeta();

  /**
   * BulkLoaderContext logs a broken attribute only when this returns true.
   */
  boolean reportBrokenAttribute(AttributeSpec<?> spec);

  boolean isUniqueInForest(ItemIdentity itemId);
}
