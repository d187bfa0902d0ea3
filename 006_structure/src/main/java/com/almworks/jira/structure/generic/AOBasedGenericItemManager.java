/*
 * Stores generic items (name, owning structure, description, JSON parameters and a numeric type
 * id) as Active Objects rows, and serves single reads through a cache keyed by the numeric row id.
 * Create, update and restore write the row, add a history record and then invalidate the cache
 * entry; create, update and delete also report the item to the item tracker. Stored type ids are
 * turned into type keys through the type registry, and a row whose type key differs from the
 * requested identity's item type is treated as absent. Bulk loads skip the cache and stream rows
 * by id in chunks.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.GenericItemAO;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;
import org.codehaus.jackson.map.ObjectMapper;

import io.atlassian.fugue.Option;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AOBasedGenericItemManager extends LifecycleAwareComponent implements GenericItemManager, CachingComponent {
  private final AOHelper myActiveObjects;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ExtensionService myExtensionService;
  private final StructureManager myStructureManager;
  private final StructureDatabaseProvider myDbProvider;
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  /**
   * A row missing from the database is held as Option.none rather than null, so the loader always
   * returns a value.
   */
  private final Cache<Long, Option<TypedGenericItem>> myCache;
  /**
   * Built on first use; selects each distinct stored type id, which getKnownItemTypes maps to type
   * keys.
   */
  private final StrongLazyReference<String> myItemTypesSql;
  /**
   * Caps how many ids loadItems puts in one streamed query; 1000 unless the dark feature sets
   * another value.
   */
  private final int myChunkSize = DarkFeatures.getInteger("structure.genericItemManager.chunkSize", 1000);

  public AOBasedGenericItemManager(
    AOHelper activeObjects,
    ItemTracker itemTracker,
    ItemTypeRegistry itemTypeRegistry,
    SyncToolsFactory syncToolsFactory,
    ExtensionService extensionService,
    StructureManager structureManager,
    StructureDatabaseProvider dbProvider,
    GenericItemHistoryManager genericItemHistoryManager)
  {
    myActiveObjects = activeObjects;
    myItemTracker = itemTracker;
    myItemTypeRegistry = itemTypeRegistry;
    myExtensionService = extensionService;
    myStructureManager = structureManager;
    myDbProvider = dbProvider;
    myGenericItemHistoryManager = genericItemHistoryManager;
    // On a cache miss the loader reads the row by id and keeps its type id alongside the item.
    myCache = syncToolsFactory.getCache("genericItem",
      CommonCacheSettings.slowlyExpiring("structure.genericItem.cache.timeout"),
      key -> loadTypedGenericItem(key));
    myItemTypesSql = myActiveObjects.sql("SELECT DISTINCT %s FROM %s",
      "C_TYPE_ID", GenericItemAO.class);
  }

  @NotNull
  @Override
  public ItemIdentity createItem(@NotNull String itemType, @NotNull GenericItem genericItem) throws StructureException {
    check();
    if (!isItemTypeSupported(itemType))
      throw StructureErrors.CREATE_ITEM_FAILED.withMessage("Generic item type '" + itemType + "' is not supported");
    // The registry returns the existing id for a known type key or assigns a new one.
    int typeId = myItemTypeRegistry.getOrCreateTypeId(itemType);
    long id = myActiveObjects.create(GenericItemAO.class, new DBParam("C_NAME", genericItem.getName()), new DBParam(
        "C_OWNING_STRUCTURE", genericItem.getOwningStructure()),
      new DBParam("C_DESCRIPTION", genericItem.getDescription()),
      new DBParam("C_PARAMETERS", serializeParameters(genericItem.getParameters())),
      new DBParam("C_TYPE_ID", typeId)).getID();
    ItemIdentity itemId = ItemIdentity.longId(itemType, id);
    // Passing null as the old item marks the history record as a creation.
    recordChange(itemId, genericItem, null);
    // Drops any entry cached for this id before the row existed, such as a cached none.
    myCache.invalidate(id);
    myItemTracker.recordChange(itemId);
    return itemId;
  }

  @Nullable
  @Override
  public GenericItem getItem(@NotNull ItemIdentity itemId) {
    check();
    // Generic items only have long ids, so any other identity reads as absent instead of failing.
    if (!itemId.isLongId())
      return null;
    try {
      Option<TypedGenericItem> option = myCache.get(itemId.getLongId());
      if (option.isEmpty())
        return null;
      // The cache is keyed by number only, so a row of another type is hidden: asking for type A
      // with id 5 when row 5 has type B gives null.
      if (!itemId.getItemType().equals(getTypeKey(option.get().getTypeId())))
        return null;
      return option.get().getGenericItem();
    } catch (Cache.LoadException e) {
      // Cache load failures are rethrown unchecked, since getItem declares no checked exception.
      throw new StorageSubsystemException(e);
    }
  }

  public void loadItems(@NotNull Set<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, GenericItem> consumer) {
    check();
    // One mapper is shared by every row streamed in this call instead of being fetched per row.
    ObjectMapper objectMapper = StructureUtil.defaultMapper();
    List<Integer> idList = itemIds.stream().map(itemId -> CommonUtil.toInt(itemId.getLongId())).collect(Collectors.toList());
    Util.forEachChunk(idList, myChunkSize, chunk ->
      streamGenericItems(chunk, objectMapper, (itemId, genericItem) -> {
        // Rows are fetched by number alone, so this keeps only rows whose full identity, type
        // included, was requested; ids with no row or with a different type get no callback.
        if (itemIds.contains(itemId))
          consumer.accept(itemId, genericItem);
      }));
  }

  @Override
  public void updateItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) throws StructureException {
    updateItem(itemId, genericItem, true);
  }

  /**
   * recordChange is false only when getOwnedItem claims an unowned item, so that ownership change
   * is not written to history.
   */
  private void updateItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, boolean recordChange)
      throws StructureException
  {
    check();
    checkItemId(itemId);
    GenericItemAO ao = myActiveObjects.get(GenericItemAO.class, CommonUtil.toInt(itemId.getLongId()));
    // Both a missing row and a row of another type give the same not-found error, so callers
    // cannot tell them apart.
    if (ao == null || !itemId.getItemType().equals(getTypeKey(ao.getTypeId()))) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage("Cannot find item #" + itemId + " or it is not accessible");
    }
    // The old values are read before the setters below change the entity, so the history record
    // holds both the before and after states.
    GenericItem oldItem = toGenericItem(ao);
    ao.setName(genericItem.getName());
    ao.setOwningStructure(genericItem.getOwningStructure());
    ao.setDescription(genericItem.getDescription());
    ao.setParameters(serializeParameters(genericItem.getParameters()));
    AOHelper.save(ao);
    if (recordChange)
      recordChange(itemId, genericItem, oldItem);
    // Invalidation comes after the save so the next read loads the new values.
    myCache.invalidate(itemId.getLongId());
    myItemTracker.recordChange(itemId);
  }

  @Override
  public void deleteItem(@NotNull ItemIdentity itemId) throws StructureException {
    check();
    checkItemId(itemId);
    long id = itemId.getLongId();
    GenericItemAO existing = myActiveObjects.get(GenericItemAO.class, CommonUtil.toInt(id));
    // Deleting a missing item, or one stored under another type, is a silent no-op.
    if (existing == null || !itemId.getItemType().equals(getTypeKey(existing.getTypeId()))) {
      return;
    }
    // The cache and tracker are only touched when a row was actually removed; no history record is
    // written for a delete.
    if (myActiveObjects.deleteWithSQL(GenericItemAO.class, myActiveObjects.idEquals(), CommonUtil.toInt(id)) > 0) {
      myCache.invalidate(id);
      myItemTracker.recordChange(itemId);
    }
  }

  /**
   * Returns the owned copy of the item:
   * If the item is owned by a different structure, it copies it; and if the item is not a generic item,
   * the item itself is returned. If the item is a generic item without owner, the owner is set to the target structure.
   * Note that only long ID may correspond to a generic item
   */
  @NotNull
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    // If getItem finds nothing, whether the row is missing or of another type, the original id is
    // returned unchanged. With the item owned by structure 7 and copyIfSame false, target 7
    // returns the same id, while target 9 creates a new item owned by 9 and returns its id.
    if (itemId.isLongId()) {
      GenericItem item = getItem(itemId);
      if (item != null) {
        GenericItem associated = GenericItem.copy(item).setOwningStructure(structureId).build();
        // An unowned item is claimed in place and keeps its id; only owned items are ever copied.
        if (item.getOwningStructure() == null)
          updateItem(itemId, associated, false);
        else if (copyIfSame || !Objects.equals(item.getOwningStructure(), structureId))
          return createItem(itemId.getItemType(), associated);
      }
    }
    return itemId;
  }

  @Override
  public boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user) {
    // Unowned items are visible to everyone; owned ones need VIEW permission on the owning
    // structure.
    return item.getOwningStructure() == null
      || myStructureManager.getStructurePermission(item.getOwningStructure(), user).includes(PermissionLevel.VIEW);
  }

  /**
   * Reads straight from the table without the cache and without calling check().
   */
  public Set<String> getKnownItemTypes() {
    try {
      Set<String> typeIds = new HashSet<>();
      try (Connection connection = myActiveObjects.getConnection();
        PreparedStatement st = myDbProvider.preparedStatement(connection, myItemTypesSql.get());
        ResultSet rs = myDbProvider.setParametersAndExecuteQuery(st))
      {
        // Each distinct type id becomes a type key; the set also removes duplicates if two ids map
        // to the same key.
        while (rs.next()) {
          typeIds.add(getTypeKey(rs.getInt(1)));
        }
      }
      return typeIds;
    } catch (SQLException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @NotNull
  public ItemIdentity restoreItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) throws StructureException {
    check();
    checkItemId(itemId);
    int typeId = myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType());
    long id = myActiveObjects.createWithID(GenericItemAO.class, CommonUtil.toInt(itemId.getLongId()), new DBParam("C_NAME", genericItem.getName()), new DBParam(
        "C_OWNING_STRUCTURE", genericItem.getOwningStructure()),
        new DBParam("C_DESCRIPTION", genericItem.getDescription()),
        new DBParam("C_PARAMETERS", serializeParameters(genericItem.getParameters())),
        new DBParam("C_TYPE_ID", typeId));
    ItemIdentity restoredItemId = ItemIdentity.longId(itemId.getItemType(), id);
    // Logged as a creation because no previous state is passed.
    recordChange(restoredItemId, genericItem, null);
    myCache.invalidate(id);
    return restoredItemId;
  }

  private void checkItemId(ItemIdentity itemId) throws StructureException {
    if (!itemId.isLongId()) {
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId + " is not a long ID");
    }
  }

  private String getTypeKey(int typeId) {
    return myItemTypeRegistry.getTypeKey(typeId);
  }

  private boolean isItemTypeSupported(String itemType) {
    // Only types registered through the extension service as GenericItemType qualify; an unknown
    // key fails the instanceof test.
    return myExtensionService.getStructureItemTypes().getItemType(itemType) instanceof GenericItemType;
  }

  @Nullable
  private String serializeParameters(@Nullable Map<?, ?> parameters) {
    // A null map and an empty map are both stored as a database null.
    return parameters == null || parameters.isEmpty() ? null :
      StructureUtil.toJson(parameters);
  }

  private void recordChange(@NotNull ItemIdentity itemId, @NotNull GenericItem newItem, @Nullable GenericItem oldItem) {
    // The author comes from the current Structure auth context and the time is wall-clock
    // milliseconds.
    String authorKey = StructureAuth.getUserKey();
    long timestamp = System.currentTimeMillis();
    boolean isCreate = oldItem == null;
    GenericItemHistoryRecord record = new GenericItemHistoryRecord(null, itemId, newItem, oldItem, authorKey, timestamp, isCreate);
    // Each change is written as its own one-element batch.
    myGenericItemHistoryManager.addRecords(Collections.singletonList(record));
  }

  @Override
  public void clearCaches() {
    // Forces every later getItem to reload from the database.
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // user has no effect on cache
  }

  @NotNull
  private Option<TypedGenericItem> loadTypedGenericItem(@NotNull Long key) {
    // The Long key is narrowed to the int row id that Active Objects uses.
    GenericItemAO ao = myActiveObjects.get(GenericItemAO.class, CommonUtil.toInt(key));
    if (ao == null)
      return Option.none();
    return Option.some(new TypedGenericItem(toGenericItem(ao), ao.getTypeId()));
  }

  private void streamGenericItems(List<Integer> ids, ObjectMapper mapper, BiConsumer<ItemIdentity, GenericItem> consumer) {
    // Converts each streamed entity to an identity built from its own stored type, so loadItems
    // can compare it with the requested identities.
    myActiveObjects.stream(GenericItemAO.class, (EntityStreamCallback<GenericItemAO, Integer>) entity -> {
      String itemType = getTypeKey(entity.getTypeId());
      consumer.accept(ItemIdentity.longId(itemType, entity.getID()), toGenericItem(entity, mapper));
    }, AOHelper.whereIn("ID", ids));
  }

  /**
   * Uses the default mapper; the bulk path passes one shared mapper instead.
   */
  public GenericItem toGenericItem(@NotNull GenericItemAO ao) {
    return toGenericItem(ao, StructureUtil.defaultMapper());
  }

  public GenericItem toGenericItem(@NotNull GenericItemAO ao, @NotNull ObjectMapper objectMapper) {
    // Parameters are parsed back from the JSON text stored by serializeParameters.
    return GenericItem.named(ao.getName()).setOwningStructure(ao.getOwningStructure())
      .setDescription(ao.getDescription()).setParameters(StructureUtil.fromJson(ao.getParameters(), objectMapper)).build();
  }

  /**
   * Keeps the stored type id next to the item so getItem can check it against the requested type
   * without a second read.
   */
  private static class TypedGenericItem {
    private final GenericItem myGenericItem;
    private final int myTypeId;

    TypedGenericItem(GenericItem genericItem, int typeId) {
      myGenericItem = genericItem;
      myTypeId = typeId;
    }

    GenericItem getGenericItem() {
      return myGenericItem;
    }

    public int getTypeId() {
      return myTypeId;
    }
  }
}
