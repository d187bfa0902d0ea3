/*
 * Restores a backup file into the database by serving as the callback for a BackupXMLReader.
 * setFile builds the reader with every section enabled, and checkBackupFile, restore,
 * getStructureNames and getErrorsContainer then delegate to it, so setFile must come first. The
 * callback methods take each parsed section (properties, structures, synchronizers, history,
 * favorites, views, view settings, perspectives) and write it through the matching manager,
 * sending per-item failures to the reader's errors container instead of aborting. Subclasses
 * supply the reader, the mapping of backup item forests to row forests, and synchronizer
 * parameters.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services2g.AOBasedStructureManager;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.ViewManagerInitializingDelegate;
import com.almworks.jira.structure.services2g.entity.SyncInstanceAO;
import com.almworks.jira.structure.services2g.entity.ViewAO;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncManager;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestoreOperation implements RestoreOperation, BackupXMLReaderCallback {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractRestoreOperation.class);

  /**
   * Held for the whole of the reader's read() in restore, and released in a finally block.
   */
  protected final AOLock myLock;

  protected final StructureDatabaseProvider myDatabaseProvider;
  protected final ItemResolver myItemResolver;
  protected final RowManager myRowManager;
  protected final PropertyService myPropertyService;
  protected final AOBasedStructureManager myStructureManager;
  protected final StructureSyncManager mySyncManager;
  protected final StructureViewManager myViewManager;
  protected final StructureFavoriteManager myFavoriteManager;
  protected final PerspectiveManager myPerspectiveManager;
  protected final ClipboardManager myClipboardManager;
  protected final StructurePluginHelper myHelper;
  protected final ExtensionService myExtensionService;
  protected final HistoryRecorder myHistoryRecorder;
  protected final UserManager myUserManager;

  /**
   * Maps a structure id to the backup version it was restored with; an entry is added only when
   * processStructure succeeds.
   */
  protected final LongIntHppcOpenHashMap myValidStructureVersions = new LongIntHppcOpenHashMap();
  /**
   * Null until setFile runs; every delegating method dereferences it.
   */
  protected BackupXMLReader myRestoreReader;
  /**
   * Checked by processHistoryEntries, which rejects history with IllegalStateException while this
   * is false.
   */
  protected boolean myIsStructuresProcessed = false;

  @SuppressWarnings("ParameterHidesMemberVariable")
  public AbstractRestoreOperation(AOLock lock, StructureDatabaseProvider databaseProvider,
    ItemResolver itemResolver, RowManager rowManager, PropertyService propertyService,
    AOBasedStructureManager structureManager, StructureSyncManager syncManager,
    StructureViewManager viewManager,
    StructureFavoriteManager favoriteManager,
    PerspectiveManager perspectiveManager,
    ClipboardManager clipboardManager, StructurePluginHelper helper, ExtensionService extensionService,
    HistoryRecorder historyRecorder, UserManager userManager)
  {
    myLock = lock;
    myDatabaseProvider = databaseProvider;
    myItemResolver = itemResolver;
    myRowManager = rowManager;
    myPropertyService = propertyService;
    myStructureManager = structureManager;
    mySyncManager = syncManager;
    myViewManager = viewManager;
    myFavoriteManager = favoriteManager;
    myPerspectiveManager = perspectiveManager;
    myClipboardManager = clipboardManager;
    myHelper = helper;
    myExtensionService = extensionService;
    myHistoryRecorder = historyRecorder;
    myUserManager = userManager;
  }

  @Override
  public void beforeRead() {
    // Tables holding user data are recreated before anything is read, so restored data replaces
    // what was there rather than merging with it.
    myDatabaseProvider.recreateTablesWithUserData();
    myHelper.clearAllCachesOnAllNodes();
  }

  @Override
  public void afterRead() {
    // Caches are cleared a second time once the restored data is written, and the clipboard is
    // emptied.
    myHelper.clearAllCachesOnAllNodes();
    myClipboardManager.clear();
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    // Every backup property is written unchanged through the property service, with no filtering.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      myPropertyService.set(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public boolean processStructure(final StructureBean data, final ItemForest forest, int version,
    Set<String> projectKeys) {
    try {
      // Row resolution is deferred to the subclass through the factory, which receives the
      // structure id the manager is restoring.
      myStructureManager.restoreStructure(data,
        new AOBasedStructureManager.ForestFactory() {
          @NotNull
          @Override
          public Forest createForest(long structureId) {
            return resolveRows(structureId, forest);
          }
        });
      myValidStructureVersions.put(data.getId(), version);
      return true;
    } catch (StructureException e) {
      // On failure the partly restored structure is deleted; a failure of that delete is ignored
      // so the original error is the one logged and reported, and false is returned.
      try {
        myStructureManager.deleteStructure(data.getId());
      } catch (StructureException e1) {
        //do nothing
      }
      String msg = "Failed to restore structure: " + data;
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(data.getId(), BackupUtil.errorMessage(msg, e));
    }
    return false;
  }

  /**
   * Turns a backup item forest into a row forest for the given structure; also used for every
   * forest and row list in history changes.
   */
  protected abstract Forest resolveRows(long structureId, ItemForest forest);

  @Override
  public void processSynchronizers(final List<SyncInstanceData> synchronizers) {
    logger.debug("Restoring synchronizers...");
    // Collects failed synchronizer instance ids per structure id; for example, failures of
    // instances 5 and 7 on structure 10 give 10 -> [5, 7].
    final LongObjHppcOpenHashMap<LongArray> invalidStructureSynchronizers = new LongObjHppcOpenHashMap<LongArray>();
    try {
      // Synchronizers are restored inside manual-ID processing for SyncInstanceAO, and
      // processSynchronizer passes the backup's own instance id to restoreSynchronizer.
      myDatabaseProvider.manualIDsProcessing(SyncInstanceAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() {
          for (SyncInstanceData sync : synchronizers) {
            String error = processSynchronizer(sync);
            if (error != null) {
              long instanceId = sync.instanceId;
              long structureId = sync.structureId;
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
      // The per-structure map is copied only after the whole loop finishes; if the loop throws,
      // only the per-instance messages already stored remain, and the exception is logged and
      // rethrown.
      myRestoreReader.getErrorsContainer().getInvalidStructureSynchronizers().putAll(invalidStructureSynchronizers);
    } catch (RuntimeException e) {
      logger.error("Failed to restore synchronizers");
      throw e;
    }
  }

  /**
   * @return null or error
   */
  protected String processSynchronizer(SyncInstanceData data) {
    String syncModuleKey = data.moduleKey;
    logger.debug("Restoring synchronizer: {}", data);
    // Requires the sync manager to be an AOBasedSyncManager; any other implementation fails here
    // with ClassCastException.
    AOBasedSyncManager aoBasedSyncManager = (AOBasedSyncManager) mySyncManager;
    StructureSynchronizer sync = myExtensionService.getStructureSynchronizers().getSynchronizer(syncModuleKey);
    // An unknown module key yields an error message and nothing is restored for this instance.
    if (sync == null) {
      String errorMessage = String.format("Failed to get plugin module %s", syncModuleKey);
      logger.warn(errorMessage);
      return errorMessage;
    }

    // A Right value carries an error message returned as is; a Left carries optional parameters,
    // and an empty Option becomes null parameters.
    Either<Option<Object>, String> paramsOrError = getSynchronizerParameters(sync, data);
    if (paramsOrError.isRight()) {
      return paramsOrError.right().get();
    }

    SyncInstance syncInstance;
    try {
      ApplicationUser syncUser = myUserManager.getUserByKey(data.ownerKey);
      long structureId = data.structureId;
      long instanceId = data.instanceId;
      @SuppressWarnings("ConstantConditions")
      Object params = paramsOrError.left().get().getOrNull();
      syncInstance = aoBasedSyncManager.restoreSynchronizer(sync, structureId, instanceId, params, syncUser);
    } catch (Exception | LinkageError e) {
      return processSyncException(e, "Can't install synchronizer %s", data);
    }

    logger.info("Synchronizer {} have been successfully restored", data);

    boolean autosyncEnabled = data.autosyncEnabled;
    // Autosync is turned on only after a successful install; if enabling fails, the synchronizer
    // stays installed but the error is returned, so it is still recorded as invalid.
    if (autosyncEnabled) {
      try {
        aoBasedSyncManager.setAutosyncEnabled(syncInstance.getInstanceId(), true);
      } catch (StructureSynchronizerException e) {
        return processSyncException(e, "Can't enable synchronizer %s", data);
      }

      logger.info("Synchronizer {} have been successfully enabled", data);
    }

    return null;
  }

  /**
   * not null
   */
  @SuppressWarnings("NullableProblems")
  protected abstract Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer synchronizer,
    SyncInstanceData data);

  /**
   * Formats the message with the data's string form, logs it with the stack trace, and returns it
   * joined with the throwable and its direct cause.
   */
  protected String processSyncException(@NotNull Throwable throwable, String messageFormat, SyncInstanceData data) {
    String errorMessage = String.format(messageFormat, data);
    logger.error(errorMessage, throwable);
    return BackupUtil.errorMessage(errorMessage, throwable);
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    // Order rule: structures must be restored before their history.
    if (!myIsStructuresProcessed) {
      throw new IllegalStateException("should process structures before process history");
    }

    if (entries.isEmpty()) return;

    List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
    for (BackupXMLReader.ItemHistoryEntry entry : entries) {
      changes.clear();
      for (BackupXMLReader.ItemHistoryChange change : entry.changes) {
        // Every forest and row list of a change is resolved against the same structure; absent row
        // lists stay null through resolveRowList.
        changes.add(new HistoryEntry.Change(change.operation, resolveRows(structureId, change.forest),
          resolveRowList(structureId, change.pathFrom), resolveRowList(structureId, change.afterFrom),
          resolveRowList(structureId, change.pathTo), resolveRowList(structureId, change.afterTo),
          change.direction, resolveRowList(structureId, change.originalRows)));
      }
      myHistoryRecorder.restoreEntry(new HistoryEntry(entry.structureId, entry.version, entry.prevVersion,
        entry.timestamp, entry.userKey, entry.synchronizer, changes));
    }
  }

  /**
   * Null in gives null out; otherwise the rows of the resolved forest.
   */
  private LongList resolveRowList(long structureId, ItemForest forest) {
    return forest == null ? null : resolveRows(structureId, forest).getRows();
  }

  @Override
  public boolean keepUnresolvedItems() {
    // True for every restore built on this class unless a subclass overrides it.
    return true;
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
    // Keys are user keys and values are structure ids; each listed structure is marked favorite
    // for that user.
    for (Map.Entry<String, LongList> entry : favorites.entrySet()) {
      ApplicationUser user = myUserManager.getUserByKey(entry.getKey());
      for (LongIterator favoriteStructure : entry.getValue()) {
        myFavoriteManager.setFavorite(favoriteStructure.value(), user, true);
      }
    }
  }

  @Override
  public void processViews(final List<StructureViewBean.Builder> views) {
    // Null or empty input returns early, leaving the default-views flag untouched.
    if (views == null || views.isEmpty()) {
      return;
    }
    // Requires the view manager to be a ViewManagerInitializingDelegate, otherwise
    // ClassCastException.
    final ViewManagerInitializingDelegate viewManager = (ViewManagerInitializingDelegate) myViewManager;
    // Mark default views as already created while restored views are written
    viewManager.setCreatedDefaultViews(true);
    try {
      // Views are written under manual-ID processing for ViewAO; null or invalid builders are
      // skipped silently, and a failing view is reported without stopping the others.
      myDatabaseProvider.manualIDsProcessing(ViewAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() throws RuntimeException {
          for (StructureViewBean.Builder viewBuilder : views) {
            if (viewBuilder != null && viewBuilder.isValid()) {
              try {
                viewManager.restoreView(viewBuilder);
              } catch (StructureException | StorageSubsystemException e) {
                String msg = "Failed to restore view " + viewBuilder;
                logger.warn(msg, e);
                getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
              }
            }
          }
          return null;
        }
      });
    } catch (Exception ex) {
      // If anything escapes, the default-views flag is reset to false before rethrowing; on
      // success it stays true.
      viewManager.setCreatedDefaultViews(false);
      throw ex;
    }
  }

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    for (Map.Entry<Long, ViewSettings.Builder> entry : viewSettings.entrySet()) {
      Long structureId = entry.getKey();
      // The assert runs only with assertions enabled; a null key would otherwise throw
      // NullPointerException when unboxed in the comparison with 0.
      assert structureId != null;
      ViewSettings settings = entry.getValue().build();
      try {
        // Key 0 stands for the default settings, which are also reported as a general problem on
        // failure; any other key is a structure id and its failure is reported against that
        // structure.
        if (structureId == 0) {
          myViewManager.setDefaultViewSettings(settings);
        } else {
          myViewManager.setViewSettings(structureId, settings);
        }
      } catch (StructureException e) {
        String msg = "Failed to restore view settings " + settings;
        logger.warn(msg);
        if (structureId == 0) {
          getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
        } else {
          getErrorsContainer().reportStructureOtherProblem(structureId, BackupUtil.errorMessage(msg, e));
        }
      }
    }
  }

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {
    // The whole list is handed to the perspective manager in one call.
    myPerspectiveManager.restore(perspectives);
  }

  @NotNull
  @Override
  public RestoreOperation restore() throws IOException {
    logger.info(this + " restore started");
    myLock.lock();
    try {
      // The lock is released in finally, so an IOException from reading still unlocks before
      // propagating.
      myRestoreReader.read();
    } finally {
      myLock.unlock();
    }
    return this;
  }

  @NotNull
  @Override
  public RestoreOperation setFile(@NotNull File file) {
    // Every section is switched on; the new reader replaces any earlier one, along with its errors
    // container.
    BackupXMLReader reader = createXMLReader(file);
    reader.setReadProperties(true);
    reader.setReadPermissions(true);
    reader.setReadSynchronizers(true);
    reader.setReadHistories(true);
    reader.setReadPerspectives(true);
    reader.setReadFavorites(true);
    reader.setReadViews(true);
    reader.setReadViewsAssociations(true);
    reader.setReadViewPermissions(true);
    myRestoreReader = reader;
    return this;
  }

  /**
   * Supplied by subclasses, which decide how the file is parsed.
   */
  protected abstract BackupXMLReader createXMLReader(@NotNull File file);

  @NotNull
  @Override
  public RestoreOperation checkBackupFile() throws IOException {
    // Delegates to the reader set by setFile and returns this for chaining.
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
    return myRestoreReader.getErrorsContainer();
  }
}
