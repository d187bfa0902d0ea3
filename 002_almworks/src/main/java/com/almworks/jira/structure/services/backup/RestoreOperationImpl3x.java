/*
 * Restores a backup in the 3.x format on top of AbstractRestoreOperation: it maps backed-up rows
 * to live rows, recreates generators and folders under their backed-up ids, and rebuilds
 * synchronizer parameters. Around the structure and history reading phases it switches the
 * database provider into manual-id mode for the affected entity classes, and switches it back in a
 * finally block so a failed phase does not leave manual ids on. Row mappings are cached in
 * myResolvedRows for the whole operation, so a row met in several forests maps to one live row.
 * createXMLReader hands this operation to the 3.x XML reader.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.folder.Folder;
import com.almworks.jira.structure.api2g.folder.FolderManager;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.folder.AOBasedFolderManager;
import com.almworks.jira.structure.services.generator.manager.GeneratorManagerFacade;
import com.almworks.jira.structure.services.item.StructureOwnedItemType;
import com.almworks.jira.structure.services2g.AOBasedStructureManager;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.services2g.RowManagerFacade;
import com.almworks.jira.structure.services2g.entity.FolderAO;
import com.almworks.jira.structure.services2g.entity.GeneratorAO;
import com.almworks.jira.structure.services2g.entity.RowAO;
import com.almworks.jira.structure.services2g.entity.StructureAO;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.RawEntity;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestoreOperationImpl3x extends AbstractRestoreOperation {
  private final GeneratorManager myGeneratorManager;
  private final FolderManager myFolderManager;

  /**
   * Used only to parse the JSON "parameters" value of a backed-up generator.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  /**
   * Maps a backup row id to the live row id it was restored as; a value of 0 is read as "not
   * resolved yet", and entries are never removed while the operation lives.
   */
  private final LongLongHppcOpenHashMap myResolvedRows = new LongLongHppcOpenHashMap();

  @SuppressWarnings("UnusedDeclaration") // instantiated via helper
  public RestoreOperationImpl3x(AOLock lock, StructureDatabaseProvider databaseProvider,
    ItemResolver itemResolver, RowManager rowManager, PropertyService propertyService,
    AOBasedStructureManager structureManager, StructureSyncManager syncManager, StructureViewManager viewManager,
    StructureFavoriteManager favoriteManager, PerspectiveManager perspectiveManager,
    ClipboardManager clipboardManager, StructurePluginHelper helper, ExtensionService extensionService,
    HistoryRecorder historyRecorder, UserManager userManager, GeneratorManager generatorManager,
    FolderManager folderManager)
  {
    // Every dependency except the generator and folder managers goes to the base class, which owns
    // the shared fields such as myRowManager and myExtensionService.
    super(lock, databaseProvider, itemResolver, rowManager, propertyService, structureManager, syncManager, viewManager,
      favoriteManager, perspectiveManager, clipboardManager, helper, extensionService, historyRecorder, userManager);
    myGeneratorManager = generatorManager;
    myFolderManager = folderManager;
  }

  /**
   * Walks the rows in forest order and swaps each one for its live row id, keeping the depth array
   * unchanged so the tree shape survives. Example: rows [5, 7] with depths [0, 1], where 5 is a
   * temporary id, give [new id, restored 7] with depths [0, 1].
   */
  @Override
  protected Forest resolveRows(long structureId, ItemForest forest) {
    ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();
    LongArray rowIds = new LongArray(forest.getForest().size());
    for (LongIterator it : forest.getForest().getRows()) {
      long rowId = it.value();
      long resolvedRowId = myResolvedRows.get(rowId);
      if (resolvedRowId == 0) {
        StructureRow row = forest.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        StructureItemType<?> itemType = itemTypes.getItemType(itemId);
        // Items owned by a structure are first re-bound to the structure being restored.
        if (itemType instanceof StructureOwnedItemType) {
          try {
            itemId = ((StructureOwnedItemType<?>) itemType).getOwnedItem(itemId, structureId, false);
          } catch (Exception | LinkageError e) {
            // On failure the original item id is kept and the row is still restored.
            logger.warn("Error associating " + itemId + " with structure " + structureId, e);
          }
        }
        // Temporary ids get a brand new row; other ids are restored under the same id, which
        // relies on manual-id mode being on and on myRowManager being a RowManagerFacade.
        if (IdPartitioning.isTemporaryId(rowId)) {
          resolvedRowId = myRowManager.createRow(itemId, row.getSemantics());
        } else {
          resolvedRowId = ((RowManagerFacade)myRowManager).restoreRow(rowId, itemId, row.getSemantics());
        }
        // Cached so a later forest that holds the same backup row reuses the live row instead of
        // creating another.
        myResolvedRows.put(rowId, resolvedRowId);
      }
      rowIds.add(resolvedRowId);
    }
    return new ArrayForest(rowIds, IntArray.copy(forest.getForest().getDepths()), true);
  }

  @Override
  public void beforeStructuresRead() {
    // Entities read in the structures phase must keep their backed-up ids, so manual ids are
    // turned on for all four classes first; afterStructuresRead must follow to turn them off.
    enableManualIDs(StructureAO.class, RowAO.class, GeneratorAO.class, FolderAO.class);
  }

  @Override
  public void afterStructuresRead() {
    try {
      myIsStructuresProcessed = true;
    } finally {
      // Runs even if the step above throws, so manual-id mode never outlives this phase.
      disableManualIDs(StructureAO.class, RowAO.class, GeneratorAO.class, FolderAO.class);
    }
  }

  /**
   * All or nothing: on the first failure, the classes already switched on are switched back off
   * and a StorageSubsystemException wrapping that failure is thrown. Example: A succeeds and B
   * fails, so A is disabled and C is never tried.
   */
  @SafeVarargs
  private final void enableManualIDs(Class<? extends RawEntity<?>> ... classes) {
    List<Class<? extends RawEntity<?>>> enabled = new ArrayList<>();
    Exception problem = null;
    for (Class<? extends RawEntity<?>> clazz : classes) {
      try {
        myDatabaseProvider.enableManualIDsProcessing(clazz);
        enabled.add(clazz);
      } catch (Exception e) {
        logger.warn("error enabling manual IDs for " + clazz.getName(), e);
        problem = e;
        break;
      }
    }
    if (problem != null) {
      for (Class<? extends RawEntity<?>> clazz : enabled) {
        try {
          myDatabaseProvider.disableManualIDsProcessing(clazz);
        } catch (Exception e) {
          // A failed rollback is only logged, so the original cause is the one thrown.
          logger.warn("error disabling manual IDs for " + clazz.getName(), e);
        }
      }
      throw new StorageSubsystemException(problem);
    }
  }

  @SafeVarargs
  private final void disableManualIDs(Class<? extends RawEntity<?>> ... classes) {
    Exception problem = null;
    for (Class<? extends RawEntity<?>> clazz : classes) {
      try {
        myDatabaseProvider.disableManualIDsProcessing(clazz);
      } catch (Exception e) {
        logger.warn("error disabling manual IDs for " + clazz.getName(), e);
        if (problem == null) problem = e;
      }
    }
    if (problem != null)
      throw new StorageSubsystemException(problem);
  }

  /**
   * Left carries the restored parameters wrapped in an Option (empty if restoreParameters returns
   * null); right carries the error text built by processSyncException, which is also used for
   * linkage errors from plugin code.
   */
  @Override
  protected Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer sync, SyncInstanceData data) {
    try {
      return Either.left(Option.<Object>option(sync.restoreParameters(data.parameters)));
    } catch (Exception | LinkageError e) {
      return Either.right(processSyncException(e, "Cannot restore parameters in %s", data));
    }
  }

  @Override
  public void beforeHistoriesRead() {
    // StructureAO is left out here, so structure ids are not written manually in the history
    // phase.
    enableManualIDs(RowAO.class, GeneratorAO.class, FolderAO.class);
  }

  @Override
  public void afterHistoriesRead() {
    try {
      // Applies the structure versions recorded in myValidStructureVersions while reading;
      // disabling manual ids follows in finally even if this fails.
      myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
    } finally {
      disableManualIDs(RowAO.class, GeneratorAO.class, FolderAO.class);
    }
  }

  @Nullable
  @Override
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isGenerator(itemId)) {
      return restoreGenerator(itemId, itemData);
    } else if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId()) {
      return restoreFolder(itemId, itemData);
    } else {
      return myItemResolver.resolveUnchecked(itemId) != null ? itemId : null;
    }
  }

  @Nullable
  private ItemIdentity restoreGenerator(ItemIdentity itemId, Map<String, String> itemData) {
    // Without a module key the generator cannot be rebuilt; parameters are optional and stay null
    // when absent.
    String moduleKey = itemData.get("moduleKey");
    if (moduleKey == null)
      return null;

    String paramJson = itemData.get("parameters");
    Map<String, Object> parameters = null;
    if (paramJson != null) {
      parameters = StructureUtil.fromJson(paramJson, myObjectMapper);
    }

    try {
      // The backed-up id is passed in, and the identity is built from whatever id the manager
      // returns.
      long genId = ((GeneratorManagerFacade)myGeneratorManager).restoreGenerator(itemId.getLongId(), moduleKey, parameters);
      return CoreIdentities.generator(genId);
    } catch (StructureException e) {
      String msg = "Failed to restore generator " + itemId.getLongId();
      logger.warn(msg, e);
      // Failure is reported to the errors container and yields null instead of aborting the whole
      // restore.
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  @Nullable
  private ItemIdentity restoreFolder(ItemIdentity itemId, Map<String, String> itemData) {
    String name = itemData.get("name");
    // A folder without a name cannot be rebuilt, so it is treated as unresolvable.
    if (name == null)
      return null;
    try {
      long folderId = ((AOBasedFolderManager)myFolderManager).restoreFolder(itemId.getLongId(), Folder.named(name).build());
      return ItemIdentity.longId("com.almworks.jira.structure:type-folder", folderId);
    } catch (StructureException e) {
      String msg = "Failed to restore folder " + itemId.getLongId();
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  @NotNull
  @Override
  protected BackupXMLReader createXMLReader(@NotNull File file) {
    return new BackupXMLReader3x(file, this, logger, myItemResolver);
  }
}
