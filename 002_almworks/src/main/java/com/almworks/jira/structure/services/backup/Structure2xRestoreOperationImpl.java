/*
 * Restores plugin data from a Structure 2.x XML backup into the current storage. setFile builds a
 * BackupXMLReader2x with this object as its callback, and restore runs the reader under the AO
 * lock. The reader then calls beforeRead, the process* methods for each backup section, and
 * afterRead. Histories are refused until afterStructuresRead has set a flag. getRow keeps a
 * per-structure map from issue to row so that each issue gets one row per structure. Problems are
 * collected in the reader's errors container, so setFile must run before any method that calls
 * getErrorsContainer or otherwise uses the reader.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.db.AOLock;
import com.almworks.jira.structure.db.StructureDatabaseProvider;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services2g.AOBasedFavoriteManager;
import com.almworks.jira.structure.services2g.AOBasedStructureManager;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.StorageSubsystemException;
import com.almworks.jira.structure.services2g.ViewManagerInitializingDelegate;
import com.almworks.jira.structure.services2g.entity.SyncInstanceAO;
import com.almworks.jira.structure.services2g.entity.ViewAO;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncManager;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains logic that reads XML backup file and restores plugin data from this XML file.
 * BackupXMLReader is responsible only for reading XML data
 */
public class Structure2xRestoreOperationImpl implements RestoreOperation, BackupXMLReaderCallback2x {

  protected static final Logger logger = LoggerFactory.getLogger(Structure2xRestoreOperationImpl.class);
  /**
   * Property key whose JSON value updateDefaultAssociatedViews parses into default view settings
   * after views are restored.
   */
  public static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";
  /**
   * Property set to true in afterRead once the whole backup has been read.
   */
  public static final String MIGRATED_TO_3X = "migrate.migrated_to_3x";
  public static final String HIDE_BANNER = "migrate.hide_banner";

  private final PropertyService myPropertyService;
  private final AOBasedFavoriteManager myFavoriteManager;
  private final UserManager myUserManager;
  private final IssueManager myIssueManager;
  private final AOBasedStructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;
  private final StructureViewManager myViewManager;
  private final StructureDatabaseProvider myStructureDatabaseProvider;
  private final PerspectiveManager myPerspectiveManager;
  private final ClipboardManager myClipboardManager;
  private final StructurePluginHelper myHelper;
  private final ExtensionService myExtensionService;
  private final AOLock myLock;
  private final HistoryRecorder myHistoryRecorder;
  private final RowManager myRowManager;
  /**
   * Null until setFile runs; restore, checkBackupFile, getStructureNames, getErrorsContainer,
   * afterHistoriesRead and processSynchronizers all dereference it.
   */
  private BackupXMLReader2x myRestoreReader;
  /**
   * Set only by afterStructuresRead; processHistoryEntries2G throws IllegalStateException while it
   * is false.
   */
  private boolean myIsStructuresProcessed = false;
  /**
   * Structure id to (issue id to row id) maps filled by getRow, which uses the result of get
   * without a null check and so relies on the creator given here to supply a map for a new
   * structure id.
   */
  BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap> myStructureIssueRowMaps =
      new BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap>(BackupUtil.LONG_LONG_MAP_CREATOR);

  public Structure2xRestoreOperationImpl(StructureDatabaseProvider structureDatabaseProvider,
        PerspectiveManager perspectiveManager, StructureManager structureManager, StructurePluginHelper helper,
        UserManager userManager, ClipboardManager clipboardManager, AOBasedFavoriteManager favoriteManager,
        StructureViewManager viewManager, IssueManager issueManager, StructureSyncManager syncManager,
        PropertyService propertyService, RowManager rowManager, ExtensionService extensionService, AOLock lock,
        HistoryRecorder historyRecorder)
  {
    myPropertyService = propertyService;
    myFavoriteManager = favoriteManager;
    myUserManager = userManager;
    myIssueManager = issueManager;
    mySyncManager = syncManager;
    myRowManager = rowManager;
    myLock = lock;
    // The cast makes construction fail with ClassCastException unless the injected manager is the
    // AO-based one, whose restore, delete and forest-version methods are used below.
    myStructureManager = (AOBasedStructureManager) structureManager;
    myViewManager = viewManager;
    myStructureDatabaseProvider = structureDatabaseProvider;
    myPerspectiveManager = perspectiveManager;
    myClipboardManager = clipboardManager;
    myHelper = helper;
    myExtensionService = extensionService;
    myHistoryRecorder = historyRecorder;
  }

  public void degrade() {
  }

  @Override
  public void beforeRead() {
    // Runs before any section is written, so restored data goes into freshly recreated user-data
    // tables, and caches on all nodes are cleared so no node keeps entries from before the
    // restore.
    myStructureDatabaseProvider.recreateTablesWithUserData();
    myHelper.clearAllCachesOnAllNodes();
  }

  @Override
  public void afterRead() {
    // Caches are cleared a second time because the restore wrote data underneath them, and the
    // clipboard is emptied along with them.
    myPropertyService.set(MIGRATED_TO_3X, true);
    myHelper.clearAllCachesOnAllNodes();
    myClipboardManager.clear();
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    // Each backed-up property overwrites any current value under the same key; values are stored
    // as strings.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      myPropertyService.set(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public boolean processStructure(StructureBean data, final Forest forest, int version, Set<String> projectKeys) {
    // The forest factory ignores the structure id it is given and always returns the forest read
    // from the backup for this structure.
    try {
      myStructureManager.restoreStructure(data, new AOBasedStructureManager.ForestFactory() {
          @Override
          @NotNull
          public Forest createForest(long structureId) {
            return forest;
          }
        });
    } catch (StructureException e) {
      // A failed restore may leave a partly created structure, so it is deleted; a failure of that
      // deletion is swallowed so that the original error is still reported against the structure
      // id and false is returned instead of throwing.
      try {
        myStructureManager.deleteStructure(data.getId());
      } catch (StructureException e1) {
        // deletion failure is ignored
      }
      String msg = "failed to restore structure: " + data;
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(data.getId(), msg);
      return false;
    }
    return true;
  }

  @Override
  public void afterStructuresRead() {
    // Called by the reader once every structure has been handled; only after this may histories be
    // restored.
    myIsStructuresProcessed = true;
  }

  @Override
  public void processSynchronizers(final List<SynchronizerDefinition> synchronizers) {
    logger.debug("Restoring synchronizers...");
    //noinspection unchecked
    final LongObjHppcOpenHashMap<LongArray> invalidStructureSynchronizers = new LongObjHppcOpenHashMap();
    try {
      // The loop runs inside manualIDsProcessing for SyncInstanceAO, the same wrapper processViews
      // uses for ViewAO, and restoreSynchronizer is given the instance id from the backup. A
      // failing synchronizer is recorded and the loop goes on. Failures are grouped as structure
      // id to failed instance ids: if instances 7 and 9 of structure 3 both fail, the map holds 3
      // -> [7, 9].
      myStructureDatabaseProvider.manualIDsProcessing(SyncInstanceAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() {
          for (SynchronizerDefinition syncDef : synchronizers) {
            String error = processSynchronizer(syncDef);
            if (error != null) {
              long instanceId = syncDef.getInstanceId();
              long structureId = syncDef.getStructureId();
              if (invalidStructureSynchronizers.containsKey(structureId)) {
                invalidStructureSynchronizers.get(structureId).add(instanceId);
              }
              else {
                invalidStructureSynchronizers.put(structureId, LongArray.create(new long[]{instanceId}));
              }
              myRestoreReader.getErrorsContainer().getInvalidSynchronizerMessages()
                      .put(syncDef.getInstanceId(), error);
            }
          }
          return null;
        }
      });
      // The per-structure map is copied into the errors container only after the whole loop has
      // finished, while messages keyed by instance id are added inside the loop.
      myRestoreReader.getErrorsContainer().getInvalidStructureSynchronizers().putAll(invalidStructureSynchronizers);
    } catch (RuntimeException e) {
      // Logged here and rethrown, so a runtime failure outside the per-synchronizer handling
      // aborts the restore.
      logger.error("Failed to restore synchronizers");
      throw e;
    }
  }

  /**
   * Returns null on success, or an error message that processSynchronizers records. The steps are:
   * find the module by key, require the 2.x backward-compatible interface, migrate the old byte
   * parameters to a map, restore the instance for the stored structure, instance id and user, then
   * enable autosync if the backup had it on.
   */
  private String processSynchronizer(SynchronizerDefinition syncDef) {
    String syncModuleKey = syncDef.getModuleKey();
    logger.debug("Restoring synchronizer: {}", syncDef);
    AOBasedSyncManager aoBasedSyncManager = (AOBasedSyncManager) mySyncManager;
    StructureSynchronizer sync = myExtensionService.getStructureSynchronizers().getSynchronizer(syncModuleKey);
    if (sync == null) {
      String errorMessage = String.format("Failed to get plugin module %s", syncModuleKey);
      logger.warn(errorMessage);
      return errorMessage;
    }
    if (!(sync instanceof Structure2xBackwardCompatibleSynchronizer)) {
      String errorMessage = String.format("Module %s does not implement Structure2xBackwardCompatibleSynchronizer, not migrating", syncModuleKey);
      logger.warn(errorMessage);
      return errorMessage;
    }
    Structure2xBackwardCompatibleSynchronizer synchronizer = (Structure2xBackwardCompatibleSynchronizer)sync;
    byte[] oldParameters = syncDef.getParameters();
    Map<String, Object> params;
    try {
      params = synchronizer.migrateParameters(oldParameters);
    } catch (Exception | LinkageError e) {
      return processSyncException(e, "Failed to migrate parameters for %s synchronizer", syncDef);
    }
    logger.debug("Parameters have been successfully migrated: {}", params);
    SyncInstance syncInstance;
    try {
      ApplicationUser syncUser = myUserManager.getUserByKey(syncDef.getUserKey());
      long structureId = syncDef.getStructureId();
      long instanceId = syncDef.getInstanceId();
      syncInstance = aoBasedSyncManager.restoreSynchronizer(synchronizer, structureId, instanceId, params, syncUser);
    } catch (Exception | LinkageError e) {
      return processSyncException(e, "Can't install synchronizer %s", syncDef);
    }
    logger.info("Synchronizer {} have been successfully restored", syncDef);
    boolean autosyncEnabled = syncDef.isAutosyncEnabled();
    if (autosyncEnabled) {
      try {
        // If enabling fails, the synchronizer stays restored but the error is still returned, so
        // processSynchronizers lists it among the invalid synchronizers.
        aoBasedSyncManager.setAutosyncEnabled(syncInstance.getInstanceId(), true);
      } catch (StructureSynchronizerException e) {
        return processSyncException(e, "Can't enable synchronizer %s", syncDef);
      }
      logger.info("Synchronizer {} have been successfully enabled", syncDef);
    }
    return null;
  }

  private String processSyncException(@NotNull Throwable throwable, String s, SynchronizerDefinition syncDef) {
    // The format string must have exactly one placeholder, which receives syncDef; the logged text
    // and stack trace are combined into the returned message by BackupUtil.errorMessage.
    String errorMessage = String.format(s, syncDef);
    logger.error(errorMessage, throwable);
    return BackupUtil.errorMessage(errorMessage, throwable);
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
    for (Map.Entry<String, LongList> entry : favorites.entrySet()) {
      // Favorites are keyed by user key in the backup, and each listed structure id is marked as a
      // favorite of that user.
      ApplicationUser user = myUserManager.getUserByKey(entry.getKey());
      for (LongIterator favoriteStructure : entry.getValue()) {
        myFavoriteManager.setFavorite(favoriteStructure.value(), user, true);
      }
    }
  }

  @Override
  public void processHistoryEntries2G(long structureId, List<HistoryEntry> entries) {
    if (!myIsStructuresProcessed) {
      throw new IllegalStateException("should process structures before process history");
    }

    // An empty list returns before the assertions, so no further checks apply to it.
    if (entries.isEmpty()) {
      return;
    }

    // With assertions enabled, entry versions must be strictly increasing with no repeats, and
    // every entry must belong to structureId; without -ea nothing is checked and entries are
    // restored in the given order.
    assert La.intList(entries, BackupUtil.ENTRY_VERSION).isSortedUnique();
    assert La.longList(entries, BackupUtil.ENTRY_STRUCTURE).equals(LongCollections.repeat(structureId, entries.size()));

    for (HistoryEntry entry : entries) {
      myHistoryRecorder.restoreEntry(entry);
    }
  }

  @Override
  public long resolveIssue(long issueId, String key) {
    // The key is not used: the issue id is kept only if the issue exists, so a missing issue 10010
    // resolves to 0.
    return myIssueManager.getIssueObject(issueId) == null ? 0 : issueId;
  }

  @Override
  public void processViews(final List<StructureViewBean.Builder> views) {
    // A null or empty list returns at once, leaving the created-default-views flag and the default
    // associated views unchanged.
    if (views == null || views.isEmpty()) {
      return;
    }
    final ViewManagerInitializingDelegate viewManager = (ViewManagerInitializingDelegate) myViewManager;
    // The flag is set before any view is restored and is put back to false only if the restore
    // throws.
    viewManager.setCreatedDefaultViews(true);
    try {
      myStructureDatabaseProvider.manualIDsProcessing(ViewAO.class,
          new SimpleCallable<Void>() {
            @Override
            public Void call() throws RuntimeException {
              for (StructureViewBean.Builder viewBuilder : views) {
                // Null or invalid builders are skipped without a report; a view that fails to
                // restore is reported and the loop continues with the next one.
                if (viewBuilder != null && viewBuilder.isValid()) {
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
    // Runs only after views were restored, so the saved settings are applied once the views they
    // may refer to exist.
    updateDefaultAssociatedViews();
  }

  public void updateDefaultAssociatedViews() {
    // Does nothing if the property is absent or fromJson returns null; a failure to apply the
    // settings is reported as a general problem and not thrown.
    String json = myPropertyService.getString(KEY_DEFAULT_ASSOCIATED_VIEWS, null);
    if (json == null) {
      return;
    }
    ViewSettings.Builder defaultAssociatedViews = StructureUtil.fromJson(json, ViewSettings.Builder.class);
    if (defaultAssociatedViews == null) {
      return;
    }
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
  public void processViewSettings(Map<Long,ViewSettings.Builder> viewSettings) {
    for (Map.Entry<Long, ViewSettings.Builder> entry : viewSettings.entrySet()) {
      Long strId = entry.getKey();
      assert strId != null;
      ViewSettings.Builder viewSettingsBuilder = entry.getValue();
      ViewSettings settings = viewSettingsBuilder.build();
      try {
        // Key 0 holds the global default settings, and any other key is a structure id; errors are
        // reported the same way, globally for 0 and against the structure otherwise.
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
  public long getRow(long structureId, long issueId) {
    // The first call for a structure and issue creates a row for the issue identity and caches it;
    // later calls return the same id. For example, getRow(5, 100) twice makes one row, and
    // getRow(6, 100) makes a different row, since each structure has its own map.
    final LongLongHppcOpenHashMap issueRowMap = myStructureIssueRowMaps.get(structureId);
    final long rowId;
    if (issueRowMap.containsKey(issueId)) {
      // lget returns the value found by the containsKey call just above, so nothing may touch the
      // map between the two calls.
      rowId = issueRowMap.lget();
    } else {
      rowId = myRowManager.createRow(CoreIdentities.issue(issueId), 0);
      issueRowMap.put(issueId, rowId);
    }
    return rowId;
  }

  @Override
  public void afterHistoriesRead() {
    // Runs after histories are restored and passes the versions of the structures the reader
    // counted as valid, so their forest versions can be adjusted to the restored history.
    myStructureManager.fixForestVersionsAfterRestore(myRestoreReader.getValidStructuresVersions());
  }

  @Override
  @NotNull
  public RestoreOperation setFile(@NotNull File file) {
    // Every section is enabled except perspectives. The reader keeps a reference to this object
    // for its callbacks, and the chained setters return the reader.
    myRestoreReader = new BackupXMLReader2x(file, this, logger, myStructureDatabaseProvider)
      .setReadProperties(true)
      .setReadPermissions(true)
      .setReadSynchronizers(true)
      .setReadHistories(true)
      .setReadPerspectives(false)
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
    // The lock is held for the whole read and released in finally, even when read throws
    // IOException.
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
    // Delegates to the reader without taking the lock and without calling any of the restore
    // callbacks.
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
    // The container belongs to the current reader, so errors reported during a restore can be read
    // from it afterwards.
    return myRestoreReader.getErrorsContainer();
  }

}
