/*
 * Restores backups written in the 2.x format into the current storage, building on the base
 * restore operation and using BackupXMLReader2x to parse the file. While structures are read,
 * manual ID processing is switched on for StructureAO so that structure ids can be set explicitly.
 * Each issue in a structure's forest becomes a row, created once per issue per structure.
 * Synchronizer parameters are Base64-decoded and passed to the synchronizer's migrateParameters.
 * After views are read, the stored default associated view settings are applied. After histories,
 * forest versions are adjusted, and when the read finishes a migrated flag is stored.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services2g.AOBasedStructureManager;
import com.almworks.jira.structure.services2g.ClipboardManager;
import com.almworks.jira.structure.services2g.entity.StructureAO;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestoreOperationImpl2x extends AbstractRestoreOperation {
  public final static String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";
  public static final String MIGRATED_TO_3X = "migrate.migrated_to_3x";
  public static final String HIDE_BANNER = "migrate.hide_banner";

  /**
   * Maps structure id to a map of issue id to row id, so that within one structure the same issue
   * always reuses one row, while another structure gets its own rows.
   */
  private final BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap> myStructureIssueRowMaps = new BackupUtil.LongObjDefaultMap<>(BackupUtil.LONG_LONG_MAP_CREATOR);

  public RestoreOperationImpl2x(AOLock lock, StructureDatabaseProvider databaseProvider,
      ItemResolver itemResolver, RowManager rowManager, PropertyService propertyService,
      AOBasedStructureManager structureManager, StructureSyncManager syncManager, StructureViewManager viewManager,
      StructureFavoriteManager favoriteManager, PerspectiveManager perspectiveManager,
      ClipboardManager clipboardManager, StructurePluginHelper helper,
      ExtensionService extensionService, HistoryRecorder historyRecorder,
      UserManager userManager)
  {
    super(lock, databaseProvider, itemResolver, rowManager, propertyService, structureManager, syncManager,
        viewManager, favoriteManager, perspectiveManager, clipboardManager,
        helper, extensionService, historyRecorder, userManager);
  }

  @Override
  public void afterRead() {
    try {
      // The finally block makes sure the base afterRead runs even if storing the flag throws.
      myPropertyService.set(MIGRATED_TO_3X, true);
    }
    finally {
      super.afterRead();
    }
  }

  @Override
  public void beforeStructuresRead() {
    try {
      myDatabaseProvider.enableManualIDsProcessing(StructureAO.class);
    }
    catch (Exception e) {
      // Checked failures are rethrown as StorageSubsystemException, which ends the structure read.
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  public void afterStructuresRead() {
    // The flag is set before ID processing is switched off, so it is true even if switching off
    // fails.
    myIsStructuresProcessed = true;
    try {
      myDatabaseProvider.disableManualIDsProcessing(StructureAO.class);
    }
    catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  protected Forest resolveRows(long structureId, ItemForest forest) {
    // Only row ids change. Depths are copied as they are, so the hierarchy shape is kept. Example:
    // rows for issue 10 at depth 0 and issue 11 at depth 1 in structure 5 become two new row ids
    // with depths [0, 1].
    LongArray newRows = new LongArray(forest.getForest().size());
    for (LongIterator li : forest.getForest().getRows()) {
      StructureRow row = forest.getRow(li.value());
      // Only checked when assertions are enabled. The code relies on resolveItem having admitted
      // issues only.
      assert CoreIdentities.isIssue(row.getItemId());
      newRows.add(getIssueRow(structureId, row.getItemId()));
    }
    return new ArrayForest(newRows, IntArray.copy(forest.getForest().getDepths()), true);
  }

  private long getIssueRow(long structureId, ItemIdentity itemId) {
    LongLongHppcOpenHashMap issueRowMap = myStructureIssueRowMaps.get(structureId);
    long issueId = itemId.getLongId();
    long rowId;
    if (issueRowMap.containsKey(issueId)) {
      // lget reads the value found by the containsKey call just before it, so nothing may come
      // between the two calls.
      rowId = issueRowMap.lget();
    } else {
      rowId = myRowManager.createRow(CoreIdentities.issue(issueId), 0);
      // Example: issue 10 in structure 5 creates a row once, and later occurrences in structure 5
      // get that same row id. In structure 6 a separate row is created.
      issueRowMap.put(issueId, rowId);
    }
    return rowId;
  }

  @Override
  protected Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer sync,
      SyncInstanceData data)
  {
    // Synchronizers without the backward-compatible interface are not migrated. The warning text
    // becomes the Right error.
    if (!(sync instanceof Structure2xBackwardCompatibleSynchronizer)) {
      String errorMessage = String.format(
          "Module %s does not implement Structure2xBackwardCompatibleSynchronizer, not migrating", data.moduleKey);
      logger.warn(errorMessage);
      return Either.right(errorMessage);
    }
    Structure2xBackwardCompatibleSynchronizer synchronizer = (Structure2xBackwardCompatibleSynchronizer) sync;
    try {
      // The parameters are stored as Base64 text, so its UTF-8 bytes are decoded back into the raw
      // legacy bytes before migration.
      byte[] oldParameters = Base64.decodeBase64(data.parameters.getBytes(Util.UTF8));
      Map<String, Object> params = synchronizer.migrateParameters(oldParameters);
      logger.debug("Parameters have been successfully migrated: {}", params);
      // Option.option turns a null result into an empty Option instead of failing.
      return Either.left(Option.option(params));
    } catch (Exception | LinkageError e) {
      return Either.right(processSyncException(e, "Failed to migrate parameters for %s synchronizer", data));
    }
  }

  @Override
  public void beforeHistoriesRead() {
  }

  @Override
  public void afterHistoriesRead() {
    // myValidStructureVersions comes from the base class and is passed on as it is.
    myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
  }

  @Nullable
  @Override
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    assert CoreIdentities.isIssue(itemId);
    // An issue that does not resolve in this Jira yields null, which marks the item as unresolved.
    return myItemResolver.resolveUnchecked(itemId) != null ? itemId : null;
  }

  @Override
  public void processViews(List<StructureViewBean.Builder> views) {
    // Default settings are applied only after the base class has processed the views.
    super.processViews(views);
    updateDefaultAssociatedViews();
  }

  private void updateDefaultAssociatedViews() {
    String json = myPropertyService.getString(KEY_DEFAULT_ASSOCIATED_VIEWS, null);
    // A missing property, or JSON that parses to null, leaves the default view settings untouched.
    if (json == null) {
      return;
    }
    ViewSettings.Builder defaultAssociatedViews = StructureUtil.fromJson(json, ViewSettings.Builder.class);
    if (defaultAssociatedViews == null) return;

    ViewSettings build = defaultAssociatedViews.build();
    try {
      myViewManager.setDefaultViewSettings(build);
    } catch (StructureException e) {
      String msg = "Failed to update default view settings";
      logger.error(msg, e);
      //noinspection ThrowableResultOfMethodCallIgnored
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
    }
  }

  @Override
  protected BackupXMLReader createXMLReader(@NotNull File file) {
    return new BackupXMLReader2x(file, this, logger, myItemResolver);
  }
}
