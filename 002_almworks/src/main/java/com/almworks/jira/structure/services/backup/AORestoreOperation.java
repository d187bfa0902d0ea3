/*
 * Restores a structure backup file into the plugin's database-backed storage. setFile builds a
 * BackupXMLReader2G with this object as its callback, and restore() runs that reader under an
 * AOLock. The reader then calls back into the before/after hooks and the process* methods, which
 * write properties, structures, synchronizers, favorites, history, views and view settings through
 * the managers. The reader instance holds the shared state: error container, structure names and
 * valid structure versions. A flag set after structures are read gates history restore, and a
 * per-structure issue-to-row map lets getRow reuse rows.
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
import com.almworks.jira.structure.history.HistoryEntry;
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
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncManager;
import com.almworks.jira.structure.structure2x.StructureBackend;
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
 * Serves two roles: the RestoreOperation that callers drive, and the BackupXMLReaderCallback that
 * BackupXMLReader2G invokes while parsing.
 */
public class AORestoreOperation implements RestoreOperation, BackupXMLReaderCallback {
  protected static final Logger logger = LoggerFactory.getLogger(AORestoreOperation.class);
  /**
   * updateDefaultAssociatedViews reads this property after views are restored. Its JSON value can
   * only be present if processProperties stored it earlier in the same restore.
   */
  public static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";

  /**
   * afterRead stores true under this key once a read has completed.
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
  private final RowManager myRowManager;

  /**
   * Stays null until setFile is called. restore, checkBackupFile, getStructureNames,
   * getErrorsContainer and every callback that reports an error dereference it, so setFile must
   * come first.
   */
  private BackupXMLReader2G myRestoreReader;

  /**
   * afterStructuresRead sets this flag. processHistoryEntries2G throws until it is set, which
   * enforces the order of structures before history.
   */
  private boolean myIsStructuresProcessed = false;
  /**
   * Maps each structure id to that structure's issue-id-to-row-id map, which getRow fills. getRow
   * uses the result of get without a null check, so it relies on the LONG_LONG_MAP_CREATOR
   * supplied here.
   */
  BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap> myStructureIssueRowMaps = new BackupUtil.LongObjDefaultMap<>(BackupUtil.LONG_LONG_MAP_CREATOR);

  public AORestoreOperation(
    StructureDatabaseProvider structureDatabaseProvider, PerspectiveManager perspectiveManager,
    StructureManager structureManager, StructurePluginHelper helper, UserManager userManager,
    ClipboardManager clipboardManager,
    AOBasedFavoriteManager favoriteManager, StructureViewManager viewManager, IssueManager issueManager,
    StructureSyncManager syncManager, PropertyService propertyService, RowManager rowManager,
    ExtensionService extensionService, AOLock lock)
  {
    myPropertyService = propertyService;
    myFavoriteManager = favoriteManager;
    myUserManager = userManager;
    myIssueManager = issueManager;
    mySyncManager = syncManager;
    myRowManager = rowManager;
    myLock = lock;
    // The parameter type is StructureManager, but restoreStructure, restoreEntry and
    // fixForestVersionsAfterRestore need the AO-based implementation. Any other implementation
    // fails here with ClassCastException.
    myStructureManager = (AOBasedStructureManager) structureManager;
    myViewManager = viewManager;
    myStructureDatabaseProvider = structureDatabaseProvider;
    myPerspectiveManager = perspectiveManager;
    myClipboardManager = clipboardManager;
    myHelper = helper;
    myExtensionService = extensionService;
  }

  public void degrade() {
    // nothing to do
  }

  @Override
  public void beforeRead() {
    // The user-data tables are recreated before any section is read, so the backup replaces
    // existing data instead of merging with it. Caches are then cleared on every node so that none
    // of them keeps serving the old data.
    myStructureDatabaseProvider.recreateTablesWithUserData();

    myHelper.clearAllCachesOnAllNodes();
  }

  @Override
  public void afterRead() {
    // Caches are cleared a second time because the restore wrote straight to storage. The
    // clipboard is also emptied.
    myPropertyService.set(MIGRATED_TO_3X, true);

    myHelper.clearAllCachesOnAllNodes();

    myClipboardManager.clear();
  }

  /**
   * This overload ignores both maps completely.
   */
  @Override
  public void processProperties(Map<String, String> properties, Map<String, String> largeProperties) {
    // no such properties
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    // Each backed-up key overwrites any current value. Keys not in the backup are left alone,
    // although beforeRead has already recreated the user-data tables.
    for(Map.Entry<String, String> entry : properties.entrySet()) {
      myPropertyService.set(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void processStructure(StructureBackend.FullStructureData data, Set<String> projectKeys) {
    throw new UnsupportedOperationException("deprecated operation");
  }

  @Override
  public boolean processStructure(StructureBean data, Forest forest, int version, Set<String> projectKeys) {
    // On success, returning true tells the reader the structure was kept.
    try {
      myStructureManager.restoreStructure(data, forest);
      return true;
    } catch (StructureException e) {
      try {
        // The partly restored structure is deleted so it does not linger. A failure of this delete
        // is swallowed, so the restore error below is the one that gets reported. Returning false
        // marks the structure as not restored.
        myStructureManager.deleteStructure(data.getId());
      } catch (StructureException ignored) {}
      String msg = "failed to restore structure: " + data;
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(data.getId(), msg);
      return false;
    }
  }

  @Override
  public void beforeStructuresRead() {
  }

  @Override
  public void afterStructuresRead() {
    myIsStructuresProcessed = true;
  }

  @Override
  public void processSynchronizers(final List<SynchronizerDefinition> synchronizers) {
    logger.debug("Restoring synchronizers...");
    // Collects the instance ids of failed synchronizers per structure id. It is filled locally and
    // copied into the errors container only after every definition has been tried.
    final LongObjHppcOpenHashMap<LongArray> invalidStructureSynchronizers = new LongObjHppcOpenHashMap<>();
    try {
      // The loop runs inside manualIDsProcessing for SyncInstanceAO, the same wrapper processViews
      // uses for ViewAO. restoreSynchronizer receives the instance id taken from the backup.
      myStructureDatabaseProvider.manualIDsProcessing(SyncInstanceAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() {
          for (SynchronizerDefinition syncDef : synchronizers) {
            String error = processSynchronizer(syncDef);
            if (error != null) {
              long instanceId = syncDef.getInstanceId();
              long structureId = syncDef.getStructureId();
              // Example: if instances 11 and 12 of structure 5 both fail, the map ends up as {5:
              // [11, 12]}, and each instance id also gets its own message.
              if (invalidStructureSynchronizers.containsKey(structureId)) {
                invalidStructureSynchronizers.get(structureId).add(instanceId);
              } else {
                invalidStructureSynchronizers.put(structureId, LongArray.create(instanceId));
              }
              myRestoreReader.getErrorsContainer().getInvalidSynchronizerMessages().put(syncDef.getInstanceId(), error);
            }
          }
          return null;
        }
      });
      // This line is reached only when the callable returns normally. A RuntimeException is logged
      // and rethrown below, which ends the whole read.
      myRestoreReader.getErrorsContainer().getInvalidStructureSynchronizers().putAll(invalidStructureSynchronizers);
    } catch (RuntimeException e) {
      logger.error("Failed to restore synchronizers");
      throw e;
    }
  }

  // return null if no errors
  private String processSynchronizer(SynchronizerDefinition syncDef) {
    String syncModuleKey = syncDef.getModuleKey();
    logger.debug("Restoring synchronizer: {}", syncDef);
    // Like the structure manager, the sync manager must be the AO-based implementation, or this
    // cast throws.
    AOBasedSyncManager aoBasedSyncManager = (AOBasedSyncManager) mySyncManager;
    StructureSynchronizer sync = myExtensionService.getStructureSynchronizers().getSynchronizer(syncModuleKey);
    if(sync == null) {
      String errorMessage = String.format("Failed to get plugin module %s", syncModuleKey);
      logger.warn(errorMessage);
      return errorMessage;
    } else if(!(sync instanceof Structure2xBackwardCompatibleSynchronizer)) {
      String errorMessage = String.format("Module %s does not implement Structure2xBackwardCompatibleSynchronizer, not migrating", syncModuleKey);
      logger.warn(errorMessage);
      return errorMessage;
    }
    Structure2xBackwardCompatibleSynchronizer synchronizer = (Structure2xBackwardCompatibleSynchronizer) sync;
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
      // The structure id and instance id come from the backup definition, so the restored instance
      // keeps its original identity.
      syncInstance = aoBasedSyncManager.restoreSynchronizer(synchronizer, structureId, instanceId, params, syncUser);
    } catch (Exception | LinkageError e) {
      return processSyncException(e, "Can't install synchronizer %s", syncDef);
    }

    logger.info("Synchronizer {} have been successfully restored", syncDef);
    boolean autosyncEnabled = syncDef.isAutosyncEnabled();
    // If enabling autosync fails, the instance has already been restored and stays in place, yet
    // the definition is still recorded as invalid through the returned message.
    if (autosyncEnabled) {
      try {
        aoBasedSyncManager.setAutosyncEnabled(syncInstance.getInstanceId(), true);
      } catch (StructureSynchronizerException e) {
        return processSyncException(e, "Can't enable synchronizer %s", syncDef);
      }
      logger.info("Synchronizer {} have been successfully enabled", syncDef);
    }
    return null;
  }

  /**
   * The %s in the pattern receives syncDef's toString. For example, "Can't install synchronizer
   * %s" becomes "Can't install synchronizer " followed by the definition text. The returned text
   * also includes the throwable through BackupUtil.errorMessage.
   */
  private String processSyncException(@NotNull Throwable throwable, String messagePattern, SynchronizerDefinition syncDef) {
    String errorMessage = String.format(messagePattern, syncDef);
    logger.error(errorMessage, throwable);
    return BackupUtil.errorMessage(errorMessage, throwable);
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
    // Map keys are user keys and values are structure ids. Every listed structure is marked as a
    // favorite for the user resolved from the key.
    for(Map.Entry<String, LongList> entry : favorites.entrySet()) {
      ApplicationUser user = myUserManager.getUserByKey(entry.getKey());
      for(LongIterator favoriteStructure : entry.getValue()) {
        myFavoriteManager.setFavorite(favoriteStructure.value(), user, true);
      }
    }
  }

  @Override
  public void processHistoryEntries(List<HistoryEntry> entries) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void processHistoryEntries2G(long structureId, List<com.almworks.jira.structure.api2g.history.HistoryEntry> entries) {
    // History entries need the structures already restored, so calling this before
    // afterStructuresRead throws IllegalStateException.
    if (!myIsStructuresProcessed) {
      throw new IllegalStateException("should process structures before process history");
    }
    if (entries.isEmpty())
      return;

    // These checks run only with assertions enabled. They require strictly increasing, unique
    // versions and require every entry to belong to structureId.
    assert La.intList(entries, BackupUtil.ENTRY_VERSION).isSortedUnique();
    assert La.longList(entries, BackupUtil.ENTRY_STRUCTURE).equals(LongCollections.repeat(structureId, entries.size()));

    for(com.almworks.jira.structure.api2g.history.HistoryEntry entry : entries) {
      myStructureManager.restoreEntry(entry);
    }
  }

  @Override
  public long resolveIssue(long issueId, String key) {
    // The key argument is ignored. For example, issue id 10001 comes back as 10001 if the issue
    // manager finds it, and as 0 if it does not.
    return myIssueManager.getIssueObject(issueId) == null ? 0 : issueId;
  }

  @Override
  public void processViews(final List<StructureViewBean.Builder> views) {
    if (views == null || views.isEmpty()) return;
    final ViewManagerInitializingDelegate viewManager = (ViewManagerInitializingDelegate) myViewManager;
    // Marking default views as already created stops the view manager from adding them during the
    // restore. The flag is reset to false only when the restore throws, so after success it stays
    // true.
    viewManager.setCreatedDefaultViews(true); // do not create default views.
    try {
      myStructureDatabaseProvider.manualIDsProcessing(ViewAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() throws RuntimeException {
          for(StructureViewBean.Builder viewBuilder : views) {
            // Null or invalid builders are skipped without any report.
            if (viewBuilder != null && viewBuilder.isValid()) {
              try {
                viewManager.restoreView(viewBuilder);
              } catch (StructureException | StorageSubsystemException e) {
                final String msg = "failed to restore view " + viewBuilder;
                logger.warn(msg, e);
                // A failure on one view is reported to the errors container, and the loop moves on
                // to the next view.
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
    // This runs only when at least one view was given, because of the early return above. It also
    // runs after every view exists, so the default settings can refer to restored views.
    updateDefaultAssociatedViews();
  }

  public void updateDefaultAssociatedViews() {
    // Two cases leave the current defaults untouched: the property is missing, or its JSON parses
    // to null.
    final String json = myPropertyService.getString(KEY_DEFAULT_ASSOCIATED_VIEWS, null);
    if (json == null) {
      // no settings were imported
      return;
    }
    final ViewSettings.Builder defaultAssociatedViews = StructureUtil.fromJson(json, ViewSettings.Builder.class);
    if (defaultAssociatedViews == null) {
      // no settings were imported
      return;
    }
    final ViewSettings build = defaultAssociatedViews.build();
    try {
      myViewManager.setDefaultViewSettings(build);
    } catch (StructureException e) {
      final String msg = "failed to update default view settings";
      logger.error(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
    }
  }


  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    // Keys are structure ids. A failure is reported against that structure and the loop continues.
    // The exception goes only into the error message, not into the log call.
    for (Map.Entry<Long, ViewSettings.Builder> entry : viewSettings.entrySet()) {
      final Long strId = entry.getKey();
      final ViewSettings.Builder viewSettingsBuilder = entry.getValue();
      final ViewSettings settings = viewSettingsBuilder.build();
      try {
        myViewManager.setViewSettings(strId, settings);
      } catch (StructureException e) {
        final String msg = "failed to restore view " + settings;
        logger.warn(msg);
        getErrorsContainer().reportStructureOtherProblem(strId, BackupUtil.errorMessage(msg, e));
      }
    }
  }

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {
    myPerspectiveManager.restore(perspectives);
  }

  @Override
  public long getRow(long structureId, long issueId) {
    long rowId;
    // lget reads the value found by the preceding containsKey, so those two calls must stay next
    // to each other. Example: the first getRow(5, 10001) creates an issue row and stores it, say
    // as row 77. A later getRow(5, 10001) returns 77, while getRow(6, 10001) creates a separate
    // row.
    LongLongHppcOpenHashMap issueRowMap = myStructureIssueRowMaps.get(structureId);
    if (issueRowMap.containsKey(issueId)) {
      rowId = issueRowMap.lget();
    } else {
      rowId = myRowManager.createRow(CoreIdentities.issue(issueId), 0L);
      issueRowMap.put(issueId, rowId);
    }
    return rowId;
  }

  @Override
  public void afterHistoriesRead() {
    // History restore can change forest versions, so they are corrected here using the versions
    // the reader collected for structures that were restored successfully.
    myStructureManager.fixForestVersionsAfterRestore(myRestoreReader.getValidStructuresVersions());
  }

  @Override
  @NotNull
  public RestoreOperation setFile(@NotNull File file) {
    // Every section is switched on except perspectives, so processPerspectives gets nothing from
    // this reader configuration.
    myRestoreReader = new BackupXMLReader2G(file, this, logger, myStructureDatabaseProvider)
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
    // The lock is held for the entire read and released in finally, including when read throws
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
    // Unlike restore, this check runs without taking the lock.
    myRestoreReader.checkBackupFile();
    return this;
  }

  @NotNull
  @Override
  public Map<Long, String> getStructureNames() {
    return myRestoreReader.getStructureNames();
  }

  @Override
  public ErrorsContainerImpl getErrorsContainer() {
    // Callbacks report problems here during the read, and callers read the results afterwards. It
    // depends on setFile having created the reader.
    return myRestoreReader.getErrorsContainer();
  }
}
