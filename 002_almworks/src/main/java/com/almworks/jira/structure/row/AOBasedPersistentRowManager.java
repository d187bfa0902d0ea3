/*
 * Stores structure rows as database records and serves them through caches. Row specs (item
 * identity plus semantics) are read through a bulk-loading cache keyed by row id. Ids without a
 * record are cached as a marker and reported as missing, and scans preload sorted chunks of ids
 * before reading them one by one. Creating a row writes the record, parks its spec in a side map
 * that the next single or bulk load consumes, and invalidates both the forward entry and the
 * item's reverse entry. Two reverse caches map items to the ids of their rows: one is keyed by
 * issue id, the other by the item identity's string form.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.RowAO;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.platform.bulkload.BulkLoadProcedure;
import com.almworks.structure.commons.platform.bulkload.BulkLoadingCache;
import com.almworks.structure.commons.platform.bulkload.FutureBasedBulkLoadingCache;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Throwables;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedPersistentRowManager implements PersistentRowManager, CachingComponent, RowCounter {
  private final static Logger logger = LoggerFactory.getLogger(PersistentRowManager.class);

  /**
   * Default upper bound on cached row specs; the dark feature structure.aobprm.cache.maxSize
   * overrides it.
   */
  private static final int CACHE_MAX_SIZE = 1000000;
  // marker cached for row ids that have no record in the database
  private static final RowSpec NULL_ROW_SPEC = new RowSpec(ItemIdentity.ITEM_ZERO, 0);

  private final AOHelper myActiveObjects;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ItemResolver myItemResolver;
  private final BulkLoadingCache<Long,RowSpec> myCache;
  // specs of freshly created rows, picked up by the next cache load
  private final ConcurrentHashMap<Long, RowSpec> myCacheTemp;
  /**
   * Reverse lookup from issue id to the ids of rows holding that issue, filled by findRows0.
   */
  private final Cache<Long, LongList> myIssuesReverseCache;
  /**
   * Reverse lookup for all other items, keyed by ItemIdentity.toString(); the loader parses the
   * key back into an identity.
   */
  private final Cache<String, LongList> myNonIssuesReverseCache;

  /**
   * Number of row ids preloaded per batch in scanRows; a dark feature with default 1000.
   */
  private final int myScanChunkSize;


  public AOBasedPersistentRowManager(AOHelper ao, ItemTypeRegistry itemTypeRegistry, ItemResolver itemResolver,
    SyncToolsFactory syncToolsFactory, StructureStatisticsManager statisticsManager)
  {
    myItemResolver = itemResolver;
    myActiveObjects = ao;
    myItemTypeRegistry = itemTypeRegistry;

    CommonCacheSettings reverseCacheSettings = CommonCacheSettings.moderatelyExpiring("structure.aobprm.reverseCache.timeout");
    myIssuesReverseCache = syncToolsFactory.getCache("issues-to-rows", reverseCacheSettings, new IssueToRowCacheLoader());
    myNonIssuesReverseCache = syncToolsFactory.getCache("items-to-rows", reverseCacheSettings, new NonIssueToRowCacheLoader());

    myScanChunkSize = DarkFeatures.getInteger("structure.aobprm.scanChunkSize", 1000);

    int cacheConcurrencyLevel = SyncToolsFactory.getCacheConcurrencyLevel("structure.aobprm.cache.concurrency");
    LocalCacheSettings<Long,Future<RowSpec>> cacheSettings = LocalCacheSettings.<Long,Future<RowSpec>>fromCommon(CommonCacheSettings.slowlyExpiring("structure.aobprm.cache.timeout")
      .maximumSize(DarkFeatures.getInteger("structure.aobprm.cache.maxSize", CACHE_MAX_SIZE)))
      .concurrencyLevel(cacheConcurrencyLevel);
    // Single-key misses go through RowSpecIO and preloads of many keys through BulkRowSpecIO, and
    // both read myCacheTemp first.
    myCache = new FutureBasedBulkLoadingCache<Long, RowSpec>(new RowSpecIO(),
            loader -> syncToolsFactory.getLocalCache("AOBasedPersistentRowManager.rows", cacheSettings, loader),
            new BulkRowSpecIO());
    // Sized from the cache concurrency level with a low load factor; an entry lives only until the
    // next load of the same id removes it.
    myCacheTemp = new ConcurrentHashMap<Long, RowSpec>(cacheConcurrencyLevel * 10, 0.5f, cacheConcurrencyLevel);
    // Registers this manager as the row counter behind the persistentTotalRowCount statistic.
    statisticsManager.addStatisticSource(new RowStatisticSource("persistentTotalRowCount", this));
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    // getRowSpec returns null when the id is persistent but has no record, and throws for
    // non-persistent ids.
    RowSpec spec = getRowSpec(rowId);
    if (spec == null) {
      throw new MissingRowException(rowId);
    }
    return rowFromSpec(rowId, access, spec);
  }

  @Override
  public void scanRows(LongIterable rows, boolean sorted, @NotNull ItemAccessMode access, LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) {

    LongIterator ii = rows.iterator();
    if (!ii.hasNext())
      return;

    // Ids are sorted first so each preload batch covers a compact id range; an unsorted input is
    // copied whole into memory to sort it.
    LongIterator sortedRows = createSortedIterator(ii, sorted);

    List<Long> ids = new ArrayList<Long>(myScanChunkSize);

    while (sortedRows.hasNext()) {
      int chunkSize = 0;
      ids.clear();
      // Collects at most myScanChunkSize ids. The id that would exceed the limit is not consumed,
      // so it starts the next chunk. With chunk size 1000 and 2500 ids, the chunks hold 1000, 1000
      // and 500 ids.
      while (sortedRows.hasNext()) {
        if (++chunkSize > myScanChunkSize)
          break;
        ids.add(sortedRows.nextValue());
      }

      // One bulk load for the chunk, so the getRowSpec calls below hit the cache instead of
      // querying per id.
      myCache.preload(ids);

      for (Long id : ids) {
        RowSpec spec = getRowSpec(id);
        if (spec == null) {
          // Without a collector, a missing row aborts the scan; with one, the id is recorded and
          // skipped.
          if (missingCollector == null)
            throw new MissingRowException(id);
          else {
            missingCollector.add(id);
            continue;
          }
        }

        StructureRow row = rowFromSpec(id, access, spec);

        // A false result from the iteratee ends the whole scan, not just the current chunk.
        if (!iteratee.test(row))
          return;
      }
    }
  }

  private LongIterator createSortedIterator(LongIterator rows, boolean sorted) {
    LongIterator sortedRows;
    if(sorted)
      sortedRows = rows;
    else {
      // Sorting keeps duplicates, so a repeated id is visited once per occurrence.
      LongArray rowsArray = new LongArray(rows);
      rowsArray.sort();
      sortedRows = rowsArray.iterator();
    }
    return sortedRows;
  }

  @NotNull
  private StructureRow rowFromSpec(long rowId, ItemAccessMode access, RowSpec spec) {
    return SimpleRow
      .create(rowId, spec.itemId, spec.semantics, myItemResolver, access);
  }

  @Nullable
  private RowSpec getRowSpec(long rowId) {
    // Ids outside the persistent partition are rejected before the cache is touched.
    if (!IdPartitioning.isPersistentId(rowId)) {
      throw new MissingRowException(rowId);
    }

    try {
      RowSpec rowSpec = myCache.get(rowId);
      // The marker for an absent record is turned into null here so callers never see it.
      return rowSpec == NULL_ROW_SPEC ? null : rowSpec;
    } catch (Cache.LoadException e) {
      // Loader failures arrive wrapped. Missing-row and stopped exceptions are rethrown as
      // themselves so callers can catch them by type, and anything else becomes a
      // StructureRuntimeException.
      Throwable cause = e.getCause();
      if(cause instanceof MissingRowException) {
        throw (MissingRowException) cause;
      }
      if(cause instanceof StructureStoppedException) {
        throw (StructureStoppedException)cause;
      }
      throw new StructureRuntimeException("Unexpected error", e);
    } catch(RuntimeException e) {
      // Other runtime failures are unwrapped to the root cause for the same two types and
      // otherwise rethrown unchanged.
      Throwable cause = Throwables.getRootCause(e);
      if(cause instanceof MissingRowException) {
        throw (MissingRowException) cause;
      }
      if(cause instanceof StructureStoppedException) {
        throw (StructureStoppedException)cause;
      }
      throw e;
    }
  }

  @Override
  public long createRow(@NotNull ItemIdentity itemId, long semantics) {
    return createRow(null, itemId, semantics);
  }

  @Override
  public long restoreRow(long rowId, @NotNull ItemIdentity itemId, long semantics) {
    // There are three outcomes. With no record, the row is recreated under the same id. With the
    // same item and semantics, the id is kept. Otherwise a new row with a fresh id is created and
    // the old id is left as it is.
    RowSpec rowSpec = getRowSpec(rowId);
    if (rowSpec == null)
      return createRow(rowId, itemId, semantics);
    if (rowSpec.itemId.equals(itemId) && rowSpec.semantics == semantics)
      return rowId;

    return createRow(itemId, semantics);
  }

  private long createRow(@Nullable Long rowId, @NotNull ItemIdentity itemId, long semantics) {
    int pk;
    // A null rowId lets the database assign the primary key; otherwise the given row id is
    // converted to a primary key and written explicitly.
    if (rowId == null) {
      RowAO rowAO = myActiveObjects.create(RowAO.class, new DBParam("C_ITEM_TYPE", myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType())),
        new DBParam("C_ITEM_LONG_ID", itemId.isLongId() ? itemId.getLongId() : 0L),
        new DBParam("C_ITEM_STRING_ID", Util.emptyToNull(itemId.isStringId() ? itemId.getStringId() : null)),
        new DBParam("C_SEMANTICS", semantics));
      // If create returns no entity, both pk and rowId become 0 and the caching step below is
      // skipped.
      pk = rowAO != null ? rowAO.getID() : 0;
      rowId = rowAO != null ? IdPartitioning.toIdFromPersistent(pk) : 0L;
    } else {
      pk = myActiveObjects.createWithID(RowAO.class, IdPartitioning.fromIdToPersistent(rowId),
        new DBParam("C_ITEM_TYPE", myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType())),
        new DBParam("C_ITEM_LONG_ID", itemId.isLongId() ? itemId.getLongId() : 0L),
        new DBParam("C_ITEM_STRING_ID", Util.emptyToNull(itemId.isStringId() ? itemId.getStringId() : null)),
        new DBParam("C_SEMANTICS", semantics));
      rowId = IdPartitioning.toIdFromPersistent(pk);
    }

    // A primary key beyond the range representable as a persistent row id is rejected, after the
    // record has already been written.
    if (pk != 0 && IdPartitioning.isOverflow(pk))
      throw new StructureRuntimeException("Row ID overflow detected: " + pk);

    if (rowId > 0) {
      // The spec is parked before the invalidation so the next load of this id reads it from
      // myCacheTemp without a database query, even if the id was cached as the absent-record
      // marker.
      myCacheTemp.put(rowId, new RowSpec(itemId, semantics));
      myCache.invalidate(rowId);

      // Only the reverse entry for this item is dropped, so its next lookup includes the new row.
      if (CoreIdentities.isIssue(itemId))
        myIssuesReverseCache.invalidate(itemId.getLongId());
      else
        myNonIssuesReverseCache.invalidate(itemId.toString());
    }

    return rowId;
  }

  @Override
  public boolean findRows(ItemIdentity itemId, LongPredicate consumer) {
    // A null item has no rows; true means the consumer was never told to stop.
    if (itemId == null)
      return true;

    try {
      LongList list;
      if (CoreIdentities.isIssue(itemId))
        list = myIssuesReverseCache.get(itemId.getLongId());
      else
        list = myNonIssuesReverseCache.get(itemId.toString());

      // Stops at the first id the consumer rejects and returns false.
      for (LongIterator it : list)
        if (!consumer.test(it.value()))
          return false;

      return true;
    } catch (Cache.LoadException e) {
      // A failed reverse load is logged and treated as an item with no rows.
      logger.error("error loading rows for item " + itemId, e.getCause());
      return true;
    }
  }

  @NotNull
  private LongList findRows0(ItemIdentity itemId) {
    LongArray result = new LongArray();
    List<RowAO> list;
    try {
      // The query filters only on the long or string id column, so rows of other item types
      // sharing that id come back too; the type check below drops them.
      list = myActiveObjects.find(RowAO.class, itemId.isLongId()
        ? AOHelper.whereEq("C_ITEM_LONG_ID", itemId.getLongId())
        : AOHelper.whereEq("C_ITEM_STRING_ID", itemId.getStringId()));
    } catch (StorageSubsystemException e) {
      logger.error("Rows are inaccessible", e);
      // An inaccessible store yields an empty list, which the reverse cache then holds until it
      // expires or is invalidated.
      return LongList.EMPTY;
    }
    int typeId = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
    for (RowAO rowAO : list) {
      if (typeId == rowAO.getItemType())
        result.add(IdPartitioning.toIdFromPersistent(rowAO.getID()));
    }
    return result.isEmpty() ? LongList.EMPTY : new LongArray(result);
  }

  @Override
  public void filterPersistentRowsByItemType(LongList rows, String itemType, LongCollector collector) {
    if (rows.isEmpty())
      return;
    // Sorting and deduplicating lets the streamed records, ordered by ID, be matched in a single
    // forward walk.
    final LongArray rowsSorted = new LongArray(rows);
    rowsSorted.sortUnique();
    final int size = rowsSorted.size();

    long minRowId = rowsSorted.get(0);
    // The sorted ids give the primary-key bounds of the query, and a non-persistent bound is moved
    // one step inward before conversion. An id of 1 or less gives the lower key 1, or the upper
    // key 0, which leaves the range empty.
    int minPk = minRowId <= 1 ? 1 : IdPartitioning.fromIdToPersistent(IdPartitioning.isPersistentId(minRowId) ? minRowId : minRowId + 1);
    long maxRowId = rowsSorted.getLast(0);
    int maxPk = maxRowId <= 1 ? 0 : IdPartitioning.fromIdToPersistent(IdPartitioning.isPersistentId(maxRowId) ? maxRowId : maxRowId - 1);
    int itemTypeId = myItemTypeRegistry.getOrCreateTypeId(itemType);
    // Only records of the requested item type within the key range are streamed, in ascending ID
    // order.
    Query query = myActiveObjects.selectWhere(RowAO.class, false, AOHelper.whereGtEq("ID", minPk), AOHelper.whereLtEq("ID", maxPk), AOHelper.whereEq("C_ITEM_TYPE", itemTypeId)).order("ID");
    myActiveObjects.stream(RowAO.class, query, new EntityStreamCallback<RowAO, Integer>() {
      int index = 0;

      @Override
      public void onRowRead(RowAO rowAO) {
        long rowId = IdPartitioning.toIdFromPersistent(rowAO.getID());
        // Skips requested ids smaller than the current record; these are ids that have no record
        // of this type.
        while (index < size && rowsSorted.get(index) < rowId)
          index++;
        if (index < size && rowsSorted.get(index) == rowId)
          collector.add(rowId);
        // Once every requested id has been passed, AOHelper.Enough ends the stream early.
        if (index >= size)
          throw new AOHelper.Enough();
      }
    });
  }

  private RowSpec getRowSpecFromAO(ItemIdentity itemId, RowAO rowAO) {
    // A known identity is reused; otherwise it is rebuilt from the record's type, long id and
    // string id columns.
    if (itemId == null)
      itemId = getItemIdFromAO(rowAO);
    return new RowSpec(itemId, rowAO.getSemantics());
  }

  private ItemIdentity getItemIdFromAO(RowAO rowAO) {
    String stringId = rowAO.getItemStringId();
    Long longId = rowAO.getItemLongId();
    // The stored numeric type id is mapped back to its type key, and the nullable long id column
    // goes through nnl before the identity is built.
    String itemType = myItemTypeRegistry.getTypeKey(rowAO.getItemType());
    return Util.itemId(itemType, StructureUtil.nnl(longId), stringId);
  }

  @Override
  public void clearCaches() {
    // Parked specs of new rows are dropped too, so later loads read those rows from the database.
    myCacheTemp.clear();
    myCache.invalidateAll();
    myIssuesReverseCache.invalidateAll();
    myNonIssuesReverseCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // not implemented
  }

  /**
   * Cached value for a row id: the item it shows and its semantics, with NULL_ROW_SPEC standing
   * for no record.
   */
  private static final class RowSpec {
    ItemIdentity itemId;
    long semantics;

    RowSpec(ItemIdentity itemId, long semantics) {
      this.itemId = itemId;
      this.semantics = semantics;
    }
  }

  @Override
  public int getTotalRowCount() {
    // Counts every row record in the database, not only cached ones.
    return myActiveObjects.count(RowAO.class);
  }

  private class IssueToRowCacheLoader implements Cache.Loader<Long, LongList> {
    @Override
    @NotNull
    public LongList load(@NotNull Long issueId) throws Exception {
      // The cache key is an issue id, so the identity is rebuilt as an issue before the lookup.
      return findRows0(CoreIdentities.issue(issueId));
    }
  }

  private class NonIssueToRowCacheLoader implements Cache.Loader<String, LongList> {
    @Override
    @NotNull
    public LongList load(@NotNull String itemId) throws Exception {
      try {
        return findRows0(ItemIdentity.parse(itemId));
      } catch (ParseException e) {
        // An unparsable key is cached as an item with no rows.
        logger.warn("bad itemId requested from NonIssueToRowCacheLoader: " + itemId);
        return LongList.EMPTY;
      }
    }
  }

  private class RowSpecIO implements Cache.Loader<Long, RowSpec> {
    @Override
    @NotNull
    public RowSpec load(@NotNull Long key) throws Exception {
      // Uses remove rather than get: a parked spec is served once, and afterwards the cache holds
      // it.
      RowSpec createdRow = myCacheTemp.remove(key);
      if (createdRow != null)
        return createdRow;
      RowAO rowAO = myActiveObjects.get(RowAO.class, IdPartitioning.fromIdToPersistent(key));
      // A missing record is cached as NULL_ROW_SPEC, so repeated lookups of an absent id do not
      // query the database again.
      return rowAO == null ? NULL_ROW_SPEC : getRowSpecFromAO(null, rowAO);
    }
  }

  private class BulkRowSpecIO implements BulkLoadProcedure<Long, RowSpec> {
    @Override
    public Map<Long, RowSpec> load(Collection<Long> loadingKeys) {
      // Example: for keys a, b and c, with b parked and only a in the database, the result maps a
      // to its record's spec, b to the parked spec and c to NULL_ROW_SPEC.
      Map<Long, RowSpec> result = new HashMap<Long,RowSpec>(loadingKeys.size());
      List<Integer> ids = new ArrayList<Integer>(loadingKeys.size());
      for (Long key : loadingKeys) {
        RowSpec created = myCacheTemp.remove(key);
        if (created == null) {
          ids.add(IdPartitioning.fromIdToPersistent(key));
        } else {
          result.put(key, created);
        }
      }
      // All keys not found in myCacheTemp are fetched with one IN query, and the ids of the
      // returned records are converted back to row ids.
      if (!ids.isEmpty())
        myActiveObjects.find(RowAO.class, AOHelper.whereIn("ID", ids)).forEach(rowAO -> {
          RowSpec spec = result.put(IdPartitioning.toIdFromPersistent(rowAO.getID()), getRowSpecFromAO(null, rowAO));
        });
      // Every key without a record gets the marker, so the returned map covers all requested keys.
      loadingKeys.stream().filter(key -> !result.containsKey(key)).forEach(key -> {
        RowSpec spec = result.put(key, NULL_ROW_SPEC);
      });
      return result;
    }
  }
}
