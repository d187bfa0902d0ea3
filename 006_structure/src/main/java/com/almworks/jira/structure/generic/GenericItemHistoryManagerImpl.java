/*
 * Stores generic-item change-history records as Active Objects rows and reads them back, with a
 * cache keyed by record identity in front of single-record reads. addRecords writes one row per
 * record, then invalidates the cache for each new record identity and reports both the affected
 * items and the new records to the item tracker. Bulk reads serve identities already in the cache
 * directly and query the rest by chunks, with each chunk ordered by timestamp. Removal deletes
 * rows per item type and then empties the whole cache.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.GenericItemHistoryRecordAO;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericItemHistoryManagerImpl extends LifecycleAwareComponent implements CachingComponent, GenericItemHistoryManager {
  private final static Logger logger = LoggerFactory.getLogger(GenericItemHistoryManagerImpl.class);

  private final AOHelper myActiveObjects;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ItemTracker myItemTracker;
  /**
   * Upper bound on how many ids go into one IN condition in loadAllChunks and
   * removeRecordsForItems; read from a dark feature, defaulting to 1000.
   */
  private final int myChunkSize = DarkFeatures.getInteger("structure.genericItemHistory.chunkSize", 1000);

  /**
   * Values are Optional so that an identity with no matching row can be cached as empty instead of
   * as null.
   */
  private final Cache<ItemIdentity, Optional<GenericItemHistoryRecord>> myRecordsCache;

  public GenericItemHistoryManagerImpl(AOHelper activeObjects, ItemTypeRegistry itemTypeRegistry,
      ItemTracker itemTracker, SyncToolsFactory syncToolsFactory)
  {
    myActiveObjects = activeObjects;
    myItemTypeRegistry = itemTypeRegistry;
    myItemTracker = itemTracker;

    // loadRecord is the loader for this cache, so getRecord reaches the database only through it.
    myRecordsCache = syncToolsFactory.getCache("genericItemRecord",
        CommonCacheSettings.slowlyExpiring("structure.genericItemRecord.cache.timeout"), (id -> loadRecord(id)));
  }

  @Override
  public void addRecords(@NotNull List<GenericItemHistoryRecord> records) {
    check();

    Set<ItemIdentity> changedItems = new HashSet<>();
    // Record identities are built from the generated row IDs, e.g. row 42 becomes
    // memoChangeHistoryGroup(42), which loadRecord later maps back to row 42.
    List<ItemIdentity> changedRecords = new ArrayList<>();
    try {
      for (GenericItemHistoryRecord record : records) {
        int recordId = createItem(record);
        ItemIdentity itemId = record.getItemId();
        changedItems.add(itemId);
        changedRecords.add(CoreIdentities.memoChangeHistoryGroup(recordId));
      }
    } catch (StorageSubsystemException ex) {
      logger.warn("Cannot write generic item history records", ex);
    } finally {
      changedRecords.forEach(myRecordsCache::invalidate);
      myItemTracker.recordChanges(changedItems);
      myItemTracker.recordChanges(changedRecords);
    }
  }

  private int createItem(@NotNull GenericItemHistoryRecord record) throws StorageSubsystemException {
    // The item is stored as a numeric type id plus its long id; reading the type id here registers
    // the type if it is new.
    int typeId = myItemTypeRegistry.getOrCreateTypeId(record.getItemId().getItemType());
    long longId = record.getItemId().getLongId();
    GenericItem oldItem = record.getOldItem();
    GenericItem newItem = record.getNewItem();
    // Old columns are all null when there is no old item, while newItem is dereferenced
    // unconditionally, so every record must carry a new item.
    DBParam[] params = new DBParam[] {
        new DBParam("C_LONG_ID", longId),
        new DBParam("C_TYPE_ID", typeId),

        new DBParam("C_OLD_NAME", oldItem == null ? null : oldItem.getName()),
        new DBParam("C_OLD_DESCRIPTION", oldItem == null ? null : oldItem.getDescription()),
        new DBParam("C_OLD_PARAMETERS", oldItem == null ? null : serializeParameters(oldItem.getParameters())),

        new DBParam("C_NEW_NAME", newItem.getName()),
        new DBParam("C_NEW_DESCRIPTION", newItem.getDescription()),
        new DBParam("C_NEW_PARAMETERS", serializeParameters(newItem.getParameters())),

        new DBParam("C_AUTHOR", record.getAuthorKey()),
        new DBParam("C_TIMESTAMP", record.getTimestamp()),
        new DBParam("C_CREATE", record.isCreate())
    };
    // The database-generated ID returned here becomes the record's identity in addRecords.
    return myActiveObjects.create(GenericItemHistoryRecordAO.class, params).getID();
  }

  @Nullable
  private String serializeParameters(@Nullable Map<?,?> parameters) {
    // A null map and an empty map are both stored as a null column.
    return parameters == null || parameters.isEmpty() ? null : StructureUtil.toJson(parameters);
  }

  @Nullable
  @Override
  public GenericItemHistoryRecord getRecord(@NotNull ItemIdentity recordId) {
    try {
      // A cache miss runs loadRecord; an empty Optional becomes null, and a load failure is
      // rethrown as StorageSubsystemException.
      return myRecordsCache.get(recordId).orElse(null);
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  private Optional<GenericItemHistoryRecord> loadRecord(@NotNull ItemIdentity itemId) {
    // Only memo-change-history-group identities name records, so any other identity yields empty
    // without a query.
    if (!CoreIdentities.isMemoChangeHistoryGroup(itemId)) {
      return Optional.empty();
    }
    // The identity's long id is the row ID, narrowed to int for the lookup.
    GenericItemHistoryRecordAO ao = myActiveObjects.get(GenericItemHistoryRecordAO.class, CommonUtil.toInt(itemId.getLongId()));
    return ao == null ? Optional.empty() : Optional.of(toGenericItemHistoryRecord(ao));
  }

  @Override
  public void loadRecords(@NotNull Collection<ItemIdentity> recordIds, @NotNull Consumer<GenericItemHistoryRecord> consumer) {
    List<ItemIdentity> filteredItemIds = new ArrayList<>();
    for (ItemIdentity itemId : recordIds) {
      // Identities that are not record identities are silently skipped.
      if (!CoreIdentities.isMemoChangeHistoryGroup(itemId))
        continue;

      // Cached identities are delivered immediately, before any queried ones, so the consumer does
      // not see one overall timestamp order.
      if (myRecordsCache.containsKey(itemId)) {
        GenericItemHistoryRecord record = getRecord(itemId);
        if (record != null) {
          consumer.accept(record);
        }
        continue;
      }

      filteredItemIds.add(itemId);
    }

    // Uncached record identities are matched by primary key, converting each long id back to the
    // int row ID.
    loadAllChunks(filteredItemIds, consumer, chunk -> new AOHelper.Where[] {
        AOHelper.whereIn("ID",
            Lists.transform(chunk, id -> CommonUtil.toInt(id.getLongId())))
    });
  }

  private void loadAllChunks(List<ItemIdentity> input, Consumer<GenericItemHistoryRecord> consumer,
      Function<List<ItemIdentity>, AOHelper.Where[]> conditionFunction)
  {
    // Each streamed row is converted and handed to the consumer one at a time, without collecting
    // a list.
    EntityStreamCallback<GenericItemHistoryRecordAO, Integer> callback = entity -> {
      GenericItemHistoryRecord record = toGenericItemHistoryRecord(entity);
      consumer.accept(record);
    };

    Util.forEachChunk(input, myChunkSize, chunk -> {
      Query query = myActiveObjects.selectWhere(GenericItemHistoryRecordAO.class, true, conditionFunction.apply(chunk));
      // Ordering applies within one chunk's query; results from different chunks are delivered
      // chunk after chunk.
      query.setOrderClause("C_TIMESTAMP");
      myActiveObjects.stream(GenericItemHistoryRecordAO.class, query, callback);
    });
  }

  @Override
  public void loadRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds, @NotNull Consumer<GenericItemHistoryRecord> consumer) {
    // Grouped by item type because rows are keyed by type id plus long id, so each query filters
    // on one type id and the group's long ids.
    Map<String,List<ItemIdentity>> groupedIds = genericItemIds.stream().collect(Collectors.groupingBy(ItemIdentity::getItemType));
    groupedIds.forEach((itemType, itemIds) -> {
      int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);

      loadAllChunks(itemIds, consumer, chunk -> new AOHelper.Where[] {
          AOHelper.whereEq("C_TYPE_ID", typeId),
          AOHelper.whereIn("C_LONG_ID", Lists.transform(chunk, ItemIdentity::getLongId))
      });
    });
  }

  @Override
  public void removeRecordsForItems(@NotNull Collection<ItemIdentity> genericItemIds) {
    Map<String,List<ItemIdentity>> grouped = genericItemIds.stream().collect(Collectors.groupingBy(ItemIdentity::getItemType));
    grouped.forEach((itemType, itemIds) -> {
      int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);

      // Deletes by the same type-id and long-id pair, chunk by chunk, so no single condition
      // exceeds the chunk size.
      Util.forEachChunk(itemIds, myChunkSize, chunk -> {
        //noinspection unchecked
        myActiveObjects.delete(GenericItemHistoryRecordAO.class,
            AOHelper.whereEq("C_TYPE_ID", typeId),
            AOHelper.whereIn("C_LONG_ID", Lists.transform(chunk, ItemIdentity::getLongId)));
      });
    });
    // The deleted rows' IDs are not known here, so the whole cache is dropped rather than
    // individual entries.
    myRecordsCache.invalidateAll();
  }

  private GenericItemHistoryRecord toGenericItemHistoryRecord(GenericItemHistoryRecordAO ao) {
    String itemType = myItemTypeRegistry.getTypeKey(ao.getTypeId());
    // The old item is rebuilt only if the old name is non-blank, so a record written with no old
    // item reads back with a null old item.
    GenericItem oldItem = StringUtils.isBlank(ao.getOldName()) ? null : GenericItem.named(ao.getOldName())
        .setDescription(ao.getOldDescription()).setParameters(StructureUtil.fromJson(ao.getOldParameters())).build();
    GenericItem newItem = GenericItem.named(ao.getNewName())
        .setDescription(ao.getNewDescription()).setParameters(StructureUtil.fromJson(ao.getNewParameters())).build();
    // The constructor takes the new item before the old item, the reverse of the column order in
    // createItem.
    return new GenericItemHistoryRecord(
        ao.getID(),
        ItemIdentity.longId(itemType, ao.getItemLongId()),
        newItem, oldItem, ao.getAuthorKey(), ao.getTimestamp(), ao.isCreate()
    );
  }

  @Override
  public void clearCaches() {
    myRecordsCache.invalidateAll();
  }

  /**
   * No per-user state is cached, so there is nothing to clear here.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }
}
