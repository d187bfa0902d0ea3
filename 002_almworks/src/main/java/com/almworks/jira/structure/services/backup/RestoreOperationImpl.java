/*
 * Restores a backup file into the database: setFile builds a BackupXMLReader over the file with
 * this object as its callback, and restore runs that reader under the AOLock so the reader calls
 * back here section by section. The callbacks recreate user-data tables, write properties,
 * structures with their rows, synchronizers, favorites, views, view settings, perspectives and
 * history entries. State shared across callbacks maps backup row ids and item identities to
 * restored ones, records the version of each restored structure, and flags that structures are
 * done, which history restore requires. Manual-ID processing is switched on around structure and
 * history reading and switched off afterwards, even on failure.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.folder.Folder;
import com.almworks.jira.structure.api2g.folder.FolderManager;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.db.AOLock;
import com.almworks.jira.structure.db.StructureDatabaseProvider;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.folder.AOBasedFolderManager;
import com.almworks.jira.structure.services.generator.manager.GeneratorManagerFacade;
import com.almworks.jira.structure.services.item.StructureOwnedItemType;
import com.almworks.jira.structure.services2g.AOBasedFavoriteManager;
import com.almworks.jira.structure.services2g.AOBasedStructureManager;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.services2g.RowManagerFacade;
import com.almworks.jira.structure.services2g.StorageSubsystemException;
import com.almworks.jira.structure.services2g.ViewManagerInitializingDelegate;
import com.almworks.jira.structure.services2g.entity.FolderAO;
import com.almworks.jira.structure.services2g.entity.GeneratorAO;
import com.almworks.jira.structure.services2g.entity.RowAO;
import com.almworks.jira.structure.services2g.entity.StructureAO;
import com.almworks.jira.structure.services2g.entity.SyncInstanceAO;
import com.almworks.jira.structure.services2g.entity.ViewAO;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncManager;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.RawEntity;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the public restore API and as the reader's callback, so every process* and
 * before/after method runs inside restore while the lock is held.
 */
public class RestoreOperationImpl implements RestoreOperation, BackupXMLReaderCallback {
  protected static final Logger logger = LoggerFactory.getLogger(RestoreOperationImpl.class);
  /**
   * Property key whose JSON value holds the default associated view settings, applied by
   * updateDefaultAssociatedViews once views are restored.
   */
  public static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";
  
  private final AOLock myLock;
  private final ItemResolver myItemResolver;
  private final GeneratorManager myGeneratorManager;
  private final FolderManager myFolderManager;
  private final RowManager myRowManager;
  private final PropertyService myPropertyService;
  private final AOBasedFavoriteManager myFavoriteManager;
  private final UserManager myUserManager;
  private final AOBasedStructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;
  private final StructureViewManager myViewManager;
  private final StructureDatabaseProvider myStructureDatabaseProvider;
  private final PerspectiveManager myPerspectiveManager;
  private final ClipboardManager myClipboardManager;
  private final StructurePluginHelper myHelper;
  private final ExtensionService myExtensionService;
  private final HistoryRecorder myHistoryRecorder;

  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();
  /**
   * Structure id to backup version, filled only for structures that restored successfully; handed
   * to fixForestVersionsAfterRestore once histories are read.
   */
  private final LongIntHppcOpenHashMap myValidStructureVersions = new LongIntHppcOpenHashMap();
  /**
   * Memo of item resolutions; a failed resolution is stored as ITEM_ZERO so the item is not tried
   * again.
   */
  private final Map<ItemIdentity, ItemIdentity> myResolvedItems = new HashMap<ItemIdentity, ItemIdentity>();
  /**
   * Map of &lt;old row id, new row id&gt;
   */
  private final LongLongHppcOpenHashMap myResolvedRows = new LongLongHppcOpenHashMap();
  /**
   * Created by setFile; restore, checkBackupFile, getStructureNames and getErrorsContainer (used
   * by many callbacks) all dereference it, so setFile must come first.
   */
  private BackupXMLReader myRestoreReader;
  /**
   * Set in afterStructuresRead; processHistoryEntries throws until then, because history forests
   * must resolve against rows already mapped during structure restore.
   */
  private boolean myIsStructuresProcessed = false;

  /**
   * Later code casts the row, generator, folder, sync and view managers to RowManagerFacade,
   * GeneratorManagerFacade, AOBasedFolderManager, AOBasedSyncManager and
   * ViewManagerInitializingDelegate, so other implementations fail with ClassCastException.
   */
  public RestoreOperationImpl(AOLock lock, ItemResolver itemResolver, GeneratorManager generatorManager,
    FolderManager folderManager, RowManager rowManager, PropertyService propertyService,
    AOBasedFavoriteManager favoriteManager, UserManager userManager, AOBasedStructureManager structureManager,
    StructureSyncManager syncManager, StructureViewManager viewManager, StructureDatabaseProvider structureDatabaseProvider,
    PerspectiveManager perspectiveManager, ClipboardManager clipboardManager, StructurePluginHelper helper,
    ExtensionService extensionService, HistoryRecorder historyRecorder)
  {
    myLock = lock;
    myItemResolver = itemResolver;
    myGeneratorManager = generatorManager;
    myFolderManager = folderManager;
    myRowManager = rowManager;
    myPropertyService = propertyService;
    myFavoriteManager = favoriteManager;
    myUserManager = userManager;
    myStructureManager = structureManager;
    mySyncManager = syncManager;
    myViewManager = viewManager;
    myStructureDatabaseProvider = structureDatabaseProvider;
    myPerspectiveManager = perspectiveManager;
    myClipboardManager = clipboardManager;
    myHelper = helper;
    myExtensionService = extensionService;
    myHistoryRecorder = historyRecorder;
  }

  @Override
  public void beforeRead() {
    myStructureDatabaseProvider.recreateTablesWithUserData();
    // Caches are cleared after the tables are recreated so no node keeps serving values read from
    // the replaced data.
    myHelper.clearAllCachesOnAllNodes();
  }

  @Override
  public void afterRead() {
    // Restore wrote to the database directly, so caches on all nodes are cleared again, together
    // with the clipboard.
    myHelper.clearAllCachesOnAllNodes();
    myClipboardManager.clear();
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    // Each backup property is written under its own key; keys absent from the backup are not
    // touched here.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      myPropertyService.set(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Restores structure with given rows. If restoring fails, the structure is deleted and the problem is reported.
   * @return whether it succeeded
   */
  @Override
  public boolean processStructure(final StructureBean data, final ItemForest forest, int version, Set<String> projectKeys) {
    // restoreStructure calls createForest back with the structure id, and the rows are resolved
    // only at that point, so owned items can be bound to that id.
    try {
      myStructureManager.restoreStructure(data, new AOBasedStructureManager.ForestFactory() {
        @Override
        @NotNull
        public Forest createForest(long structureId) {
          return resolveRows(structureId, forest);
        }
      });
      // Reached only on success, so failed structures never appear in the version map.
      myValidStructureVersions.put(data.getId(), version);
      return true;
    } catch (StructureException e) {
      // A partly restored structure is removed; a failure to delete is ignored so the original
      // error is the one logged and reported.
      try {
        myStructureManager.deleteStructure(data.getId());
      } catch (StructureException e1) {
        // ignore
      }
      String msg = "failed to restore structure: " + data;
      logger.warn(msg, e);
      // The problem is recorded against the structure id and false is returned.
      getErrorsContainer().reportStructureOtherProblem(data.getId(), msg);
      return false;
    }
  }

  /**
   * Maps each backup row to a restored row and keeps the forest's shape by copying the depths
   * unchanged. A row id seen before, in this or another structure or in history, reuses its mapped
   * id: if row 5 was restored while reading a structure, a later history change naming row 5 gets
   * the same new id without creating a row again.
   */
  private Forest resolveRows(final long structureId, ItemForest forest) {
    ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
    LongArray rowIds = new LongArray(forest.getForest().size());
    for (LongIterator rowRef : forest.getForest().getRows()) {
      long rowId = rowRef.value();
      long resolvedRowId = myResolvedRows.get(rowId);
      // The map yields 0 for an absent key, so 0 means not yet resolved; this relies on no
      // restored row id being 0.
      if (resolvedRowId == 0) {
        StructureRow row = forest.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        final StructureItemType<?> itemType = itemTypes.getItemType(itemId);
        // Items of structure-owned types are swapped for the item owned by this structure; if that
        // throws, the warning is logged and the backup item is kept.
        if (itemType instanceof StructureOwnedItemType) {
          try {
            itemId = ((StructureOwnedItemType) itemType).getOwnedItem(itemId, structureId, false);
          } catch (Exception | LinkageError e) {
            logger.warn("Error associating " + itemId + " with structure " + structureId, e);
          }
        }
        // Temporary ids get a fresh row from createRow; any other id is restored under its backup
        // id, which needs manual-ID processing enabled for RowAO.
        if (IdPartitioning.isTemporaryId(rowId))
          resolvedRowId = myRowManager.createRow(itemId, row.getSemantics());
        else {
          resolvedRowId = ((RowManagerFacade) myRowManager).restoreRow(rowId, itemId, row.getSemantics());
        }
        // Recorded so later forests and history entries map this backup row to the same new row.
        myResolvedRows.put(rowId, resolvedRowId);
      }
      rowIds.add(resolvedRowId);
    }
    return new ArrayForest(rowIds, IntArray.copy(forest.getForest().getDepths()), true);
  }

  @Override
  public void beforeStructuresRead() {
    // Structures, rows, generators and folders keep their backup ids while structures are read; a
    // failure here throws before any structure is read.
    enableManualIDs(StructureAO.class, RowAO.class, GeneratorAO.class, FolderAO.class);
  }

  @Override
  public void afterStructuresRead() {
    try {
      // Disabling sits in finally; disableManualIDs throws StorageSubsystemException if any class
      // could not be switched back.
      myIsStructuresProcessed = true;
    } finally {
      disableManualIDs(StructureAO.class, RowAO.class, GeneratorAO.class, FolderAO.class);
    }
  }

  @SafeVarargs
  private final void enableManualIDs(Class<? extends RawEntity<?>>... classes) {
    List<Class<? extends RawEntity<?>>> enabled = new ArrayList<>();
    boolean ok = true;
    Exception problem = null;
    for (final Class<? extends RawEntity<?>> aoClass : classes) {
      try {
        myStructureDatabaseProvider.enableManualIDsProcessing(aoClass);
        enabled.add(aoClass);
      } catch (Exception e) {
        ok = false;
        problem = e;
        logger.warn("error enabling manual IDs for " + aoClass.getName(), e);
        break;
      }
    }
    if (!ok) {
      // rollback
      for (Class<? extends RawEntity<?>> aoClass : enabled) {
        try {
          myStructureDatabaseProvider.disableManualIDsProcessing(aoClass);
        } catch (Exception e) {
          logger.warn("error disabling manual IDs for " + aoClass.getName(), e);
        }
      }
      throw new StorageSubsystemException(problem);
    }
  }

  @SafeVarargs
  private final void disableManualIDs(Class<? extends RawEntity<?>>... classes) {
    Exception problem = null;
    for (Class<? extends RawEntity<?>> aoClass : classes) {
      try {
        myStructureDatabaseProvider.disableManualIDsProcessing(aoClass);
      } catch (Exception e) {
        logger.warn("error disabling manual IDs for " + aoClass.getName(), e);
        if (problem == null)
          problem = e;
      }
    }
    if (problem != null) {
      throw new StorageSubsystemException(problem);
    }
  }

  @Override
  public void processSynchronizers(final List<SyncInstanceData> synchronizers) {
    logger.debug("Restoring synchronizers...");
    final LongObjHppcOpenHashMap<LongArray> invalidStructureSynchronizers = new LongObjHppcOpenHashMap<>();
    try {
      myStructureDatabaseProvider.manualIDsProcessing(SyncInstanceAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() {
          for (SyncInstanceData sync : synchronizers) {
            String error = processSynchronizer(sync);
            if (error != null) {
              long instanceId = sync.instanceId;
              long structureId = sync.structureId;

              // Groups failed instance ids per structure: two failures for structure 7 give the
              // entry 7 → [a, b].
              if (invalidStructureSynchronizers.containsKey(structureId)) {
                invalidStructureSynchronizers.get(structureId).add(instanceId);
              } else {
                invalidStructureSynchronizers.put(structureId, LongArray.create(instanceId));
              }

              myRestoreReader.getErrorsContainer().getInvalidSynchronizerMessages().put(sync.instanceId, error);
            }
          }
          return null;
        }
      });

      // The per-structure failures are published only after the whole batch completed without a
      // runtime exception.
      myRestoreReader.getErrorsContainer().getInvalidStructureSynchronizers().putAll(invalidStructureSynchronizers);
    } catch (RuntimeException e) {
      // The failure is logged and the same exception rethrown to the reader.
      logger.error("Failed to restore synchronizers");
      throw e;
    }
  }

  /**
   * Returns null on success or an error message. Looks up the synchronizer by module key, rebuilds
   * its parameters from the backup, restores the instance under its backup ids, then turns
   * autosync on if the backup had it enabled. If only enabling fails, the instance stays installed
   * but a message is still returned.
   */
  private String processSynchronizer(SyncInstanceData data) {
    String moduleKey = data.moduleKey;
    logger.debug("Restoring synchronizer: {}", data);
    AOBasedSyncManager aoBasedSyncManager = (AOBasedSyncManager) mySyncManager;
    StructureSynchronizer sync = myExtensionService.getStructureSynchronizers().getSynchronizer(moduleKey);
    if (sync == null) {
      String errorMessage = String.format("Failed to get plugin module %s", moduleKey);
      logger.warn(errorMessage);
      return errorMessage;
    }

    SyncInstance syncInstance;
    try {
      // The owner is looked up by the stored user key and passed on as returned, with no check for
      // a missing user.
      ApplicationUser owner = myUserManager.getUserByKey(data.ownerKey);
      long structureId = data.structureId;
      long instanceId = data.instanceId;
      Object parameters = sync.restoreParameters(data.parameters);
      syncInstance = aoBasedSyncManager.restoreSynchronizer(sync, structureId, instanceId, parameters, owner);
    } catch (Exception | LinkageError e) {
      return processSyncException(e, "Can't install synchronizer %s", data);
    }

    logger.info("Synchronizer {} have been successfully restored", sync);
    if (data.autosyncEnabled) {
      try {
        aoBasedSyncManager.setAutosyncEnabled(syncInstance.getInstanceId(), true);
      } catch (StructureSynchronizerException e) {
        return processSyncException(e, "Can't enable synchronizer %s", data);
      }
      logger.info("Synchronizer {} have been successfully enabled", sync);
    }
    return null;
  }

  /**
   * Fills the format with the data's string form, logs it with the cause, and returns the combined
   * message from BackupUtil.
   */
  private String processSyncException(@NotNull Throwable throwable, String messageFormat, SyncInstanceData data) {
    String errorMessage = String.format(messageFormat, data);
    logger.error(errorMessage, throwable);
    return BackupUtil.errorMessage(errorMessage, throwable);
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
    for (Map.Entry<String, LongList> entry : favorites.entrySet()) {
      ApplicationUser user = myUserManager.getUserByKey(entry.getKey());
      for (LongIterator favoriteStructure : entry.getValue()) {
        myFavoriteManager.setFavorite(favoriteStructure.value(), user, true);
      }
    }
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    // History must follow structure reading; see myIsStructuresProcessed.
    if (!myIsStructuresProcessed)
      throw new IllegalStateException("should process structures before process history");
    if (entries.isEmpty())
      return;
    // Every forest and row list in a change goes through the same row mapping as the structures,
    // so history refers to the restored row ids; rows seen only in history are created now, under
    // the manual IDs enabled in beforeHistoriesRead.
    List<HistoryEntry.Change> changes = new ArrayList<>();
    for (BackupXMLReader.ItemHistoryEntry entry : entries) {
      changes.clear();
      for (BackupXMLReader.ItemHistoryChange change : entry.changes) {
        changes.add(new HistoryEntry.Change(change.operation, resolveRows(structureId, change.forest),
          resolveRowList(structureId, change.pathFrom), resolveRowList(structureId, change.afterFrom),
          resolveRowList(structureId, change.pathTo), resolveRowList(structureId, change.afterTo),
          change.direction, resolveRowList(structureId, change.originalRows)));
      }
      // The entry takes its structure id from the backup entry, while row resolution above uses
      // the structureId argument.
      myHistoryRecorder.restoreEntry(new HistoryEntry(entry.structureId, entry.version, entry.prevVersion, entry.timestamp,
        entry.userKey, entry.synchronizer, changes));
    }
  }

  private LongList resolveRowList(long structureId, ItemForest forest) {
    // A missing forest stays null instead of becoming an empty list.
    return forest == null ? null : resolveRows(structureId, forest).getRows();
  }

  /**
   * Resolves the given item. Creates and registers the objects that correspond to the item if needed.
   * @param itemId item to resolve.
   * @param itemData additional data about the item; for a generator, these data are moduleKey and parameters.
   * @return the resolved item -or- <code>null</code> if the item can't be installed.
   */
  @Override
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isIssue(itemId))
      return itemId;
    ItemIdentity resolved = myResolvedItems.get(itemId);
    if (resolved == null) {
      resolved = resolveItem0(itemId, itemData);
      if (resolved == null)
        resolved = ItemIdentity.ITEM_ZERO;
      myResolvedItems.put(itemId, resolved);
    }
    return ItemIdentity.ITEM_ZERO.equals(resolved) ? null : resolved;
  }

  /**
   * Generators need a moduleKey and folders a name; without them null is returned. A generator
   * that fails to restore yields null, but a folder that fails yields the backup identity, so the
   * item is still kept. Any other item is returned unchanged.
   */
  private ItemIdentity resolveItem0(ItemIdentity itemId, Map<String, String> itemData) {
    assert !CoreIdentities.isIssue(itemId);

    if (CoreIdentities.isGenerator(itemId)) {
      String moduleKey = itemData.get("moduleKey");
      if (moduleKey == null)
        return null;
      final String paramJson = itemData.get("parameters");
      Map<String, Object> parameters = null;
      // Without a parameters entry the generator is restored with null parameters.
      if (paramJson != null)
        parameters = StructureUtil.fromJson(paramJson, myObjectMapper);

      try {
        long genId =
          ((GeneratorManagerFacade) myGeneratorManager).restoreGenerator(itemId.getLongId(), moduleKey, parameters);
        return CoreIdentities.generator(genId);
      } catch (StructureException e) {
        String msg = "failed to restore generator " + itemId.getLongId();
        logger.warn(msg, e);
        getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
        return null;
      }
    }

    if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId()) {
      final String name = itemData.get("name");
      if (name == null)
        return null;
      try {
        // The folder is rebuilt with only its name and restored under its backup id.
        long folderId = ((AOBasedFolderManager) myFolderManager).restoreFolder(itemId.getLongId(), Folder.named(name).build());
        return ItemIdentity.longId("com.almworks.jira.structure:type-folder", folderId);
      } catch (StructureException e) {
        String msg = "failed to restore folder " + itemId.getLongId();
        logger.warn(msg, e);
        getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
        return itemId;
      }
    }
    
    return itemId;
  }

  @Override
  public void processViews(final List<StructureViewBean.Builder> views) {
    if ((views == null) || (views.isEmpty()))
      return;

    final ViewManagerInitializingDelegate viewManager = (ViewManagerInitializingDelegate) myViewManager;
    viewManager.setCreatedDefaultViews(true);
    try {
      myStructureDatabaseProvider.manualIDsProcessing(ViewAO.class,
        new SimpleCallable<Void>() {
          @Override
          public Void call() throws RuntimeException {
            for (StructureViewBean.Builder viewBuilder: views) {
              // Null and invalid builders are skipped without a report.
              if ((viewBuilder != null) && (viewBuilder.isValid())) {
                try {
                  viewManager.restoreView(viewBuilder);
                } catch (StructureException | StorageSubsystemException e) {
                  String msg = "failed to restore view " + viewBuilder;
                  logger.warn(msg, e);
                  getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
                }
              }
            }
            return null;
          }
        });
    } catch (Exception ex) {
      viewManager.setCreatedDefaultViews(false);
      throw ex;
    }

    updateDefaultAssociatedViews();
  }

  /**
   * Reads the JSON under KEY_DEFAULT_ASSOCIATED_VIEWS; when the property is missing or does not
   * parse, nothing changes. A failure to apply the settings is logged and reported.
   */
  public void updateDefaultAssociatedViews() {
    String json = myPropertyService.getString(KEY_DEFAULT_ASSOCIATED_VIEWS, null);
    if (json == null)
      return;
    ViewSettings.Builder defaultAssociatedViews = (ViewSettings.Builder)StructureUtil.fromJson(json, ViewSettings.Builder.class);
    if (defaultAssociatedViews == null)
      return;
    ViewSettings build = defaultAssociatedViews.build();
    try {
      myViewManager.setDefaultViewSettings(build);
    } catch (StructureException e) {
      String msg = "failed to update default view settings";
      logger.error(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
    }
  }

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    for (Map.Entry<Long, ViewSettings.Builder> entry : viewSettings.entrySet()) {
      Long strId = entry.getKey();
      assert strId != null;

      ViewSettings.Builder viewSettingsBuilder = entry.getValue();
      ViewSettings settings = viewSettingsBuilder.build();
      try {
        if (strId == 0) {
          myViewManager.setDefaultViewSettings(settings);
        } else {
          myViewManager.setViewSettings(strId, settings);
        }
      } catch (StructureException e) {
        String msg = "failed to restore view settings " + settings;
        logger.warn(msg);
        if (strId == 0) {
          getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
        } else {
          getErrorsContainer().reportStructureOtherProblem(strId, BackupUtil.errorMessage(msg, e));
        }
      }
    }
  }

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {
    myPerspectiveManager.restore(perspectives);
  }

  @Override
  public void beforeHistoriesRead() {
    // Same as beforeStructuresRead minus StructureAO: history may create rows, generators and
    // folders that must keep backup ids, but no structures.
    enableManualIDs(RowAO.class, GeneratorAO.class, FolderAO.class);
  }

  @Override
  public void afterHistoriesRead() {
    try {
      // Only structures recorded in myValidStructureVersions are passed; manual IDs are disabled
      // even if the fix fails.
      myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
    } finally {
      disableManualIDs(RowAO.class, GeneratorAO.class, FolderAO.class);
    }
  }

  @Override
  @NotNull
  public RestoreOperation setFile(@NotNull File file) {
    // The reader reads every optional section and calls back into this object.
    myRestoreReader = new BackupXMLReader(file, this, logger, myItemResolver)
      .setReadProperties(true)
      .setReadPermissions(true)
      .setReadSynchronizers(true)
      .setReadHistories(true)
      .setReadPerspectives(true)
      .setReadFavorites(true)
      .setReadViews(true)
      .setReadViewsAssociations(true)
      .setReadViewPermissions(true);
    return this;
  }

  @Override
  @NotNull
  public RestoreOperation restore() throws IOException {
    logger.info(this + " restore started");
    // The lock covers the whole read, and the finally block releases it even when reading throws.
    myLock.lock();
    try {
      myRestoreReader.read();
    } finally {
      myLock.unlock();
    }
    return this;
  }

  @Override
  @NotNull
  public RestoreOperation checkBackupFile() throws IOException {
    // Delegates to the reader, which needs setFile to have been called.
    myRestoreReader.checkBackupFile();
    return this;
  }

  @Override
  @NotNull
  public Map<Long, String> getStructureNames() {
    return myRestoreReader.getStructureNames();
  }

  @Override
  public ErrorsContainerImpl getErrorsContainer() {
    // Errors live in the reader's container, so every problem reported during restore can be read
    // back from the reader that setFile created.
    return myRestoreReader.getErrorsContainer();
  }
}
