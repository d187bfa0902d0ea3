/*
 * Restores Structure data from a backup XML file by implementing the reader callbacks that write
 * each section into the database and managers. setFile must be called first: it builds the
 * BackupXMLReader whose progress, errors container and data every other method relies on.
 * restore() then reads the file while holding the AO lock. beforeRead wipes user-data tables and
 * caches, the process methods store properties, structures, synchronizers, history, favorites,
 * views, view settings and perspectives, and afterRead clears caches again. Subclasses supply row
 * resolution, manual adjustments, synchronizer parameters and the reader itself, and most per-item
 * failures are recorded in the errors container instead of aborting.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.process.ProgressGauge;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.jira.structure.db.ViewAO;
import com.almworks.jira.structure.forest.ClipboardManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.util.progress.ProgressImpl;
import com.almworks.jira.structure.view.ViewManagerInitializingDelegate;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the public restore operation returned to callers and as the reader callback, so
 * every fluent method returns this same instance.
 */
public abstract class AbstractRestoreOperation implements RestoreOperation, BackupXMLReaderCallback {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractRestoreOperation.class);

  protected final AOLock myLock;
  protected final StructureDatabaseProvider myDatabaseProvider;
  protected final ItemResolver myItemResolver;
  protected final RowManagerInternals myRowManager;
  protected final PropertyService myPropertyService;
  protected final AOBasedStructureManager myStructureManager;
  protected final StructureSyncManager mySyncManager;
  protected final StructureViewManager myViewManager;
  protected final StructureFavoriteManager myFavoriteManager;
  protected final StoredNoteManagerInternals myStoredNoteManager;
  protected final PerspectiveManager myPerspectiveManager;
  protected final ClipboardManager myClipboardManager;
  protected final StructureCacheHelper myCacheHelper;
  protected final ExtensionService myExtensionService;
  protected final HistoryRecorder myHistoryRecorder;
  protected final UserManager myUserManager;
  protected final StructureConfiguration myStructureConfiguration;
  protected final ProjectRoleManager myProjectRoleManager;
  protected final PermissionResolver myPermissionResolver;
  protected final I18nHelper myI18nHelper;

  /**
   * Maps structure id to the version read from the backup, and is filled only once a structure has
   * been restored without error.
   */
  protected final LongIntHppcOpenHashMap myValidStructureVersions = new LongIntHppcOpenHashMap();

  /**
   * Null until setFile runs, so getErrorsContainer, getProgressGauge, restore and the process
   * methods all require setFile to have been called first.
   */
  protected BackupXMLReader myRestoreReader;
  /**
   * processHistoryEntries throws until this is true. It is not set in this class, so a subclass
   * must set it once structures have been processed.
   */
  protected boolean myIsStructuresProcessed = false;

  public AbstractRestoreOperation(AOLock lock, StructureDatabaseProvider databaseProvider,
                                  ItemResolver itemResolver, RowManagerInternals rowManager, PropertyService propertyService,
                                  AOBasedStructureManager structureManager, StructureSyncManager syncManager, StructureViewManager viewManager,
                                  StructureFavoriteManager favoriteManager, StoredNoteManagerInternals storedNoteManager,
                                  PerspectiveManager perspectiveManager, ClipboardManager clipboardManager, StructureCacheHelper cacheHelper,
                                  ExtensionService extensionService, HistoryRecorder historyRecorder, UserManager userManager,
                                  StructureConfiguration structureConfiguration, ProjectRoleManager projectRoleManager,
                                  I18nHelper i18nHelper)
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
    myStoredNoteManager = storedNoteManager;
    myPerspectiveManager = perspectiveManager;
    myClipboardManager = clipboardManager;
    myCacheHelper = cacheHelper;
    myExtensionService = extensionService;
    myHistoryRecorder = historyRecorder;
    myUserManager = userManager;
    myStructureConfiguration = structureConfiguration;
    myProjectRoleManager = projectRoleManager;
    myI18nHelper = i18nHelper;
    // The inner RestoreResolver keeps every user, project and role reference from the backup even
    // when it no longer exists, and only collects warnings about it.
    myPermissionResolver = new RestoreResolver(i18nHelper, itemResolver);
  }

  @Override
  public void beforeRead() {
    // Tables are recreated before any section is stored, so restored rows start from empty tables,
    // and caches on every node are dropped so none of them serves pre-restore structures.
    myDatabaseProvider.recreateTablesWithUserData();
    myCacheHelper.clearAllStructureCachesOnAllNodes();
  }

  @Override
  public void afterRead() {
    // Caches are cleared again after writing so no node keeps data cached while the restore ran,
    // and the clipboard is emptied as well.
    myCacheHelper.clearAllStructureCachesOnAllNodes();
    myClipboardManager.clear();
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      // Cancellation is checked before each property, and properties already set stay set.
      if (myRestoreReader.getProgress().isCancelled())
        break;

      myPropertyService.set(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public boolean processStructure(BackupXMLReader.StructureData data, Set<String> projectKeys) {
    // The owner comes from the backup user reference, or is checked against the bean's owner.
    // Missing users only add warnings, which are reported after the structure is saved.
    PermissionResolver.ResolvedOwner ro = myPermissionResolver.resolveOrCheckOwner(data.owner, data.structureBean.getOwner());
    data.structureBean.setOwner(ro.owner);
    // The filter accepts every structure id, so no permission rule is dropped because of the
    // structure it points to.
    PermissionResolver.ResolvedPermissions rp = myPermissionResolver.resolveOrCheckPermissions(data.permissions, data.structureBean.getPermissions(), strId -> true);
    data.structureBean.setPermissions(rp.permissions);
    try {
      // The forest is resolved in a callback because rows need the structure id. keepUnresolved is
      // true, so items that cannot be found still get rows.
      myStructureManager.restoreStructure(data.structureBean, structureId -> resolveRows(structureId, data.forest, true));
      // Only reached on success, so failed structures never appear in the version map.
      myValidStructureVersions.put(data.structureBean.getId(), data.version);

      if (data.manualAdjustments != null) {
        restoreManualAdjustments(data.structureBean.getId(), data.manualAdjustments);
      }
      // Owner and permission warnings are attached to the structure id only after the structure
      // was saved.
      if (!ro.warnings.isEmpty()) {
        getErrorsContainer().reportStructureOtherProblem(data.structureBean.getId(), myI18nHelper.getText("s.admin.restore.owner.warning", ro.warnings));
      }
      if (!rp.warnings.isEmpty()) {
        getErrorsContainer().reportStructureOtherProblem(data.structureBean.getId(), myI18nHelper.getText("s.admin.restore.permissions.warning", rp.warnings));
      }
      return true;
    } catch (StructureException e) {
      // A partly restored structure is deleted. A failure during that delete is ignored so that
      // the original error is the one logged and reported, and false tells the caller this
      // structure was not restored.
      try {
        myStructureManager.deleteStructure(data.structureBean.getId());
      } catch (StructureException ignore) {
      }

      String msg = "Failed to restore structure: " + data;
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(data.structureBean.getId(), BackupUtil.errorMessage(msg, e));
      return false;
    }
  }

  /**
   * Called with keepUnresolved true for a structure's current forest and false for forests inside
   * history changes.
   */
  protected abstract Forest resolveRows(long structureId, ItemForest forest, boolean keepUnresolved);

  /**
   * Updates progress and checks cancellation only when resolved is a multiple of 1000. Otherwise
   * it returns false without checking. For example, 2000 of 5000 gives round(40.0) = 40 percent,
   * and 1500 returns false at once. With resolved 0 and total 0, 0.0f/0 is NaN and Math.round(NaN)
   * is 0.
   */
  protected boolean resolveRowsProgressCancelled(int resolved, int total, long structureId) {
    if (resolved % 1000 == 0) {
      ProgressImpl progress = myRestoreReader.getProgress();
      int percent = Math.round(resolved * 100.0f / total);
      progress.setActivity("str.admin.+restore+.activity.+structure-percent", structureId, percent);
      return progress.isCancelled();
    }
    return false;
  }

  /**
   * Turns the backup row lists of a history change (paths, after positions, original rows) into
   * row ids for the given structure.
   */
  protected abstract LongList resolveRowList(long structureId, ItemForest forest);

  /**
   * processStructure calls this only when the backup holds adjustments for the structure, and only
   * after the structure has been restored.
   */
  protected abstract void restoreManualAdjustments(long structureId, @NotNull ManualAdjustments adjustments);

  @Override
  public void processSynchronizers(final List<BackupXMLReader.SyncInstanceBackupData> synchronizers) {
    logger.debug("Restoring synchronizers...");
    // Collects the failed instance ids per structure id, so the errors container receives one list
    // for each structure.
    final LongObjHppcOpenHashMap<LongArray> invalidStructureSynchronizers = new LongObjHppcOpenHashMap<LongArray>();
    try {
      // The loop runs inside manualIDsProcessing for SyncInstanceAO, and each instance id from the
      // backup is passed on to restoreSynchronizer.
      myDatabaseProvider.manualIDsProcessing(SyncInstanceAO.class, new SimpleCallable<Void>() {
        @Override
        public Void call() {
          for (BackupXMLReader.SyncInstanceBackupData sync : synchronizers) {
            if (myRestoreReader.getProgress().isCancelled())
              break;

            String error = processSynchronizer(sync);
            if (error != null) {
              long instanceId = sync.instanceId;
              long structureId = sync.structureId;
              // The first failure for a structure creates a one-element array, and later failures
              // for it are appended.
              if (invalidStructureSynchronizers.containsKey(structureId)) {
                invalidStructureSynchronizers.get(structureId).add(instanceId);
              } else {
                invalidStructureSynchronizers.put(structureId, LongArray.create(new long[]{instanceId}));
              }

              // The per-instance message is keyed by instance id, separately from the
              // per-structure grouping.
              myRestoreReader.getErrorsContainer().getInvalidSynchronizerMessages().put(sync.instanceId, error);
            }
          }
          return null;
        }
      });
      // Copied into the errors container only after the whole loop finishes. If a RuntimeException
      // escapes, nothing is copied, and the exception is logged and rethrown.
      for (LongIterator structureId : invalidStructureSynchronizers.keySet())
        myRestoreReader.getErrorsContainer().getInvalidStructureSynchronizers().put(structureId.value(), invalidStructureSynchronizers.get(structureId.value()));
    } catch (RuntimeException e) {
      logger.error("Failed to restore synchronizers");
      throw e;
    }
  }

  /**
   * Returns null on success or an error message on failure, so one broken synchronizer does not
   * stop the others. The cast requires the injected sync manager to be an AOBasedSyncManager.
   */
  protected String processSynchronizer(BackupXMLReader.SyncInstanceBackupData data) {
    String syncModuleKey = data.moduleKey;

    logger.debug("Restoring synchronizer: {}", data);
    AOBasedSyncManager aoBasedSyncManager = (AOBasedSyncManager) mySyncManager;

    StructureSynchronizer sync = myExtensionService.getStructureSynchronizers().getSynchronizer(syncModuleKey);
    // If no synchronizer is registered for the module key, nothing is installed and the message
    // becomes the instance's error.
    if (sync == null) {
      String errorMessage = String.format("Failed to get plugin module %s", syncModuleKey);
      logger.warn(errorMessage);

      return errorMessage;
    }

    // Left holds the optional parameters, where an empty Option becomes null params, and right
    // holds an error message that is returned as is.
    Either<Option<Object>, String> paramsOrError = getSynchronizerParameters(sync, data);
    if (paramsOrError.isRight()) {
      return paramsOrError.right().get();
    }

    SyncInstance syncInstance;
    try {
      ApplicationUser syncUser = myUserManager.getUserByKey(data.userReference.key);
      long structureId = data.structureId;
      long instanceId = data.instanceId;
      Object params = paramsOrError.left().get().getOrNull();

      syncInstance = aoBasedSyncManager.restoreSynchronizer(sync, structureId, instanceId, params, syncUser);
    } catch (Exception | LinkageError e) {
      return processSyncException(e, "Can't install synchronizer %s", data);
    }

    logger.info("Synchronizer {} have been successfully restored", data);

    // Autosync is enabled only after installation succeeded. If enabling fails, the synchronizer
    // stays installed but an error is still returned for it.
    boolean autosyncEnabled = data.autosyncEnabled;
    if (autosyncEnabled) {
      try {
        aoBasedSyncManager.setAutosyncEnabled(syncInstance.getId(), true);
      } catch (StructureSynchronizerException e) {
        return processSyncException(e, "Can't enable synchronizer %s", data);
      }

      logger.info("Synchronizer {} have been successfully enabled", data);
    }

    return null;
  }

  protected abstract Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer synchronizer, BackupXMLReader.SyncInstanceBackupData data);

  /**
   * Formats the message with the backup data's string form, logs it with the stack trace, and
   * returns the text that BackupUtil builds from the message and the throwable.
   */
  protected String processSyncException(@NotNull Throwable throwable, String messageFormat, BackupXMLReader.SyncInstanceBackupData data) {
    String errorMessage = String.format(messageFormat, data);
    logger.error(errorMessage, throwable);

    return BackupUtil.errorMessage(errorMessage, throwable);
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    // History rows are resolved against restored structures, so structures must be processed
    // before history is.
    if (!myIsStructuresProcessed) {
      throw new IllegalStateException("should process structures before process history");
    }

    // An empty list returns before any history entry is written.
    if (entries.isEmpty()) {
      return;
    }

    // The list is cleared before each entry and then filled with that entry's changes, each change
    // having its forest and row lists resolved without keeping unresolved items.
    List<HistoryEntry.Change> changes = new ArrayList<>();
    for (BackupXMLReader.ItemHistoryEntry entry : entries) {
      if (myRestoreReader.getProgress().isCancelled())
        break;

      changes.clear();
      for (BackupXMLReader.ItemHistoryChange change : entry.changes) {
        changes
          .add(new HistoryEntry.Change(change.operation, resolveRows(structureId, change.forest, false),
            resolveRowList(structureId, change.pathFrom), resolveRowList(structureId, change.afterFrom),
            resolveRowList(structureId, change.pathTo), resolveRowList(structureId, change.afterTo),
            change.direction, resolveRowList(structureId, change.originalRows)));
      }
      // Each entry is written even if the cancellation check stops the loop at the next entry.
      // Entries already written stay.
      myHistoryRecorder
        .restoreEntry(new HistoryEntry(entry.structureId, entry.version, entry.prevVersion, entry.timestamp,
          entry.userKey, entry.synchronizer, changes));
    }
  }

  @Override
  public boolean keepUnresolvedItems() {
    // Items that cannot be resolved are kept rather than dropped, consistent with resolveRows
    // being given true for structure forests.
    return true;
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
    for (Map.Entry<String, LongList> entry : favorites.entrySet()) {
      if (myRestoreReader.getProgress().isCancelled())
        break;

      // Favorites are keyed by user key, and every listed structure id is marked as a favorite of
      // that user.
      ApplicationUser user = myUserManager.getUserByKey(entry.getKey());
      for (LongIterator favoriteStructure : entry.getValue()) {
        myFavoriteManager.setFavorite(favoriteStructure.value(), user, true);
      }
    }
  }

  @Override
  public void processViews(final List<BackupXMLReader.ViewData> views) {
    // A null or empty list leaves the view manager's flag untouched.
    if (views != null && !views.isEmpty()) {

      ViewManagerInitializingDelegate viewManager = (ViewManagerInitializingDelegate) myViewManager;
      // The flag is set before any view is restored and reset to false only if the restore throws.
      viewManager.setCreatedDefaultViews(true);
      try {
        myDatabaseProvider.manualIDsProcessing(ViewAO.class, new SimpleCallable<Void>() {
          @Override
          public Void call() throws RuntimeException {
            for (BackupXMLReader.ViewData viewData : views) {
              if (myRestoreReader.getProgress().isCancelled())
                break;

              // Views without a builder, or with an invalid builder, are skipped without any
              // report.
              if (viewData.builder != null && viewData.builder.isValid()) {
                PermissionResolver.ResolvedOwner ro = myPermissionResolver.resolveOrCheckOwner(viewData.owner, viewData.builder.getOwner());
                viewData.builder.setOwner(ro.owner);
                // The permission filter is null here, whereas processStructure passes one that
                // accepts every structure id.
                PermissionResolver.ResolvedPermissions rp = myPermissionResolver.resolveOrCheckPermissions(viewData.permissions, viewData.builder.getPermissions(), null);
                viewData.builder.setPermissions(rp.permissions);
                try {
                  viewManager.restoreView(viewData.builder);
                  if (!ro.warnings.isEmpty()) {
                    getErrorsContainer().reportProblem(myI18nHelper.getText("s.admin.restore.view.owner.warning", viewData.builder.getId(), viewData.builder.getName(), ro.warnings));
                  }
                  if (!rp.warnings.isEmpty()) {
                    getErrorsContainer().reportProblem(myI18nHelper.getText("s.admin.restore.view.permissions.warning", viewData.builder.getId(), viewData.builder.getName(), rp.warnings));
                  }
                } catch (StructureException | StorageSubsystemException e) {
                  String msg = "Failed to restore view " + viewData.builder;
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
    }
  }

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    for (Map.Entry<Long, ViewSettings.Builder> entry : viewSettings.entrySet()) {
      if (myRestoreReader.getProgress().isCancelled())
        break;

      Long strId = entry.getKey();
      // A null key would fail on the comparison with 0 below through unboxing, so the assert
      // documents that keys are never null.
      assert strId != null;

      ViewSettings settings = entry.getValue().build();

      try {
        // Key 0 stands for the default view settings rather than a structure, so both storage and
        // error reporting branch on it.
        if (strId == 0) {
          myViewManager.setDefaultViewSettings(settings);
        } else {
          myViewManager.setViewSettings(strId, settings);
        }
      } catch (StructureException e) {
        String msg = "Failed to restore view settings " + settings;
        logger.warn(msg, e);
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
    // Passed on in a single call, with no cancellation check of its own.
    myPerspectiveManager.restore(perspectives);
  }

  @Override
  @NotNull
  public RestoreOperation restore() throws IOException {
    logger.info(this + " restore started");
    // The lock is held for the whole read and released in finally, even if reading throws.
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
  public RestoreOperation setFile(@NotNull File file) {
    // Every section is switched on. A later setRestoreHistory call can turn history off, and
    // calling setFile again replaces the reader, which resets all these flags.
    BackupXMLReader reader = createXMLReader(file);
    reader.setReadProperties(true);
    reader.setReadPermissions(true);
    reader.setReadSynchronizers(true);
    reader.setReadHistories(true);
    reader.setReadGenericItemHistory(true);
    reader.setReadPerspectives(true);
    reader.setReadFavorites(true);
    reader.setReadViews(true);
    reader.setReadStructureProperties(true);
    reader.setReadViewsAssociations(true);
    reader.setReadViewPermissions(true);
    reader.setReadStructureItemProperties(true);
    reader.setReadManualAdjustments(true);
    reader.setReadConfiguration(true);
    reader.setReadDarkFeatures(true);
    reader.setReadSavedColumns(true);
    reader.setReadNotes(true);
    reader.setOperationKey("restore");
    myRestoreReader = reader;
    return this;
  }

  @Override
  @NotNull
  public RestoreOperation setRestoreHistory(boolean restoreHistory) {
    // Changes the current reader, so it only has an effect after setFile and is lost if setFile is
    // called again.
    myRestoreReader.setReadHistories(restoreHistory);
    return this;
  }

  protected abstract BackupXMLReader createXMLReader(@NotNull File file);

  @Override
  @NotNull
  public RestoreOperation checkBackupFile() throws IOException {
    // Delegates to the reader and returns this for chaining, and any IOException from the reader
    // propagates.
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

  @Override
  public ProgressGauge getProgressGauge() {
    return myRestoreReader.getProgress();
  }

  /**
   * Never rejects a reference. Resolve methods return the id from the backup, and check methods
   * always return true, with missing users, projects and roles only turned into warnings.
   */
  private class RestoreResolver extends PermissionResolver {
    /**
     * Project and role existence is memoized, so each id is looked up at most once per resolver,
     * which means once per operation.
     */
    private final La<Long, Boolean> myProjectExists = La.adapt((Long id) -> myItemResolver.resolveUnchecked(CoreIdentities.project(id)) != null).memoize();
    private final La<Long, Boolean> myRoleExists = La.adapt((Long id) -> myProjectRoleManager.getProjectRole(id) != null).memoize();

    public RestoreResolver(I18nHelper i18nHelper, ItemResolver itemResolver) {
      super(i18nHelper, itemResolver);
    }

    @Override
    @Nullable
    String resolveUser(@Nullable BackupXMLReader.UserReference user, Consumer<I18nText> warnings) {
      // A missing reference or key yields null. A key whose user does not exist is still returned,
      // with a warning.
      if (user != null && user.key != null) {
        if (!userExists(user.key)) {
          warnMissingUser(warnings, user);
        }
        return user.key;
      }
      return null;
    }

    @Override
    @Nullable
    Long resolveProject(@Nullable BackupXMLReader.ProjectReference project, Consumer<I18nText> warnings) {
      if (project == null) {
        return null;
      }
      if (!myProjectExists.la(project.projectId)) {
        warnMissingProject(warnings, project);
      }
      return project.projectId;
    }

    @Override
    @Nullable
    Long resolveRole(@Nullable BackupXMLReader.RoleReference role, Consumer<I18nText> warnings) {
      if (role == null) {
        return null;
      }
      if (!myRoleExists.la(role.roleId)) {
        warnMissingRole(warnings, role);
      }
      return role.roleId;
    }

    @Override
    boolean checkUser(@NotNull String userKey, @NotNull Consumer<I18nText> warnings) {
      if (!userExists(userKey)) {
        warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-user-key", userKey));
      }
      return true;
    }

    @Override
    boolean checkProjectRole(long projectId, long roleId, @NotNull Consumer<I18nText> warnings) {
      // A project id of 0 skips the project check, and the role is checked in every case.
      if (projectId != 0L && !myProjectExists.la(projectId)) {
        warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-project-id", projectId));
      }
      if (!myRoleExists.la(roleId)) {
        warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-role-id", roleId));
      }
      return true;
    }
  }
}
