/*
 * Restores a backup in the older 2.x format into current storage, building on the shared restore
 * base class. Structures are read with manual ID processing turned on for StructureAO, between
 * beforeStructuresRead and afterStructuresRead. Backed-up forests hold issues only, and
 * resolveRows turns each issue into a row through a per-structure map, so a row is created the
 * first time an issue appears in a structure and reused after that. Synchronizer parameters are
 * migrated from Base64 bytes, but only by synchronizers with 2.x support. After views are
 * processed, the stored default associated views are applied, and many sections found in newer
 * backups are accepted and skipped.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.forest.ClipboardManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestoreOperationImpl2x extends AbstractRestoreOperation {
  /**
   * Keyed by structure id, each inner map holds issue id to row id. getIssueRow reads and fills
   * it, so an issue repeated in one structure gets a single row, while the same issue in two
   * structures gets two rows.
   */
  private final BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap> myStructureIssueRowMaps =
    new BackupUtil.LongObjDefaultMap<LongLongHppcOpenHashMap>(BackupUtil.LONG_LONG_MAP_CREATOR);

  /**
   * Property key whose value is JSON for a ViewSettings.Builder, read by
   * updateDefaultAssociatedViews after views are restored.
   */
  public static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";

  public RestoreOperationImpl2x(AOLock lock, StructureDatabaseProvider databaseProvider, ItemResolver itemResolver, RowManagerInternals rowManager, PropertyService propertyService, AOBasedStructureManager structureManager, StructureSyncManager syncManager, StructureViewManager viewManager, StructureFavoriteManager favoriteManager, PerspectiveManager perspectiveManager, ClipboardManager clipboardManager, StructurePluginHelper helper, ExtensionService extensionService, HistoryRecorder historyRecorder, UserManager userManager, StructureConfiguration structureConfiguration, ProjectRoleManager projectRoleManager, I18nHelper i18nHelper, StoredNoteManagerInternals storedNoteManager) {
    super(lock, databaseProvider, itemResolver, rowManager, propertyService, structureManager, syncManager, viewManager, favoriteManager, storedNoteManager, perspectiveManager, clipboardManager, helper.getCacheHelper(), extensionService, historyRecorder, userManager, structureConfiguration, projectRoleManager, i18nHelper);
  }

  @Override
  public void beforeStructuresRead() {
    try {
      // Turns on manual ID processing for StructureAO while structures are read;
      // afterStructuresRead turns it off again. Any failure is rethrown as
      // StorageSubsystemException.
      myDatabaseProvider.enableManualIDsProcessing(StructureAO.class);
    } catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  public void afterStructuresRead() {
    // The flag is set before disabling, so it stays set even if the disable call throws.
    myIsStructuresProcessed = true;
    try {
      myDatabaseProvider.disableManualIDsProcessing(StructureAO.class);
    } catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  @SuppressWarnings({"SimplifiableIfStatement"})
  protected Forest resolveRows(long structureId, ItemForest forest, boolean reportProgress) {
    // Capacity is the full forest size, but fewer rows are added if progress reporting cancels the
    // loop.
    LongArray newRows = new LongArray(forest.getForest().size());
    int resolved = 0;
    int total = forest.getForest().size();
    for (LongIterator ii : forest.getForest().getRows()) {
      // The post-increment passes the number of rows already done. If cancelled, the loop stops
      // and keeps only the rows resolved so far.
      if (reportProgress && resolveRowsProgressCancelled(resolved++, total, structureId)) {
        break;
      }
      StructureRow row = forest.getRow(ii.value());
      // A 2.x forest is expected to hold only issues, since only issue ids are turned into rows
      // below.
      assert CoreIdentities.isIssue(row.getItemId());
      newRows.add(getIssueRow(structureId, row.getItemId()));
    }
    // Depths are cut to the rows actually resolved so rows and depths stay aligned. For example, a
    // 10-row forest cancelled after 4 rows keeps depths 0 to 3.
    IntArray depths = IntArray.copy(forest.getForest().getDepths().subList(0, newRows.size()));
    return new ArrayForest(newRows, depths, true);
  }

  @Override
  protected LongList resolveRowList(long structureId, ItemForest forest) {
    // A null forest gives null, and progress is never reported on this path.
    return forest == null ? null : resolveRows(structureId, forest, false).getRows();
  }

  private long getIssueRow(long structureId, ItemIdentity itemId) {
    LongLongHppcOpenHashMap issueRowMap = myStructureIssueRowMaps.get(structureId);
    long issueId = itemId.getLongId();
    long rowId;
    // lget returns the value found by the preceding containsKey, so these two calls must stay
    // together and in this order.
    if (issueRowMap.containsKey(issueId)) {
      rowId = issueRowMap.lget();
    } else {
      // First sighting of this issue in this structure: a new row is created and remembered for
      // later occurrences.
      rowId = myRowManager.createRow(CoreIdentities.issue(issueId), 0);
      issueRowMap.put(issueId, rowId);
    }
    return rowId;
  }

  /**
   * Manual adjustments are not restored from a 2.x backup.
   */
  @Override
  protected void restoreManualAdjustments(long structureId, @NotNull ManualAdjustments manualAdjustments) {
  }

  @Override
  @SuppressWarnings("RawUseOfParameterizedType")
  protected Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer sync,
    BackupXMLReader.SyncInstanceBackupData data)
  {
    // A synchronizer without 2.x support yields an error message on the right, and its instance is
    // not migrated.
    if (!(sync instanceof Structure2xBackwardCompatibleSynchronizer)) {
      String errorMessage = String.format("Module %s does not implement Structure2xBackwardCompatibleSynchronizer, not migrating", data.moduleKey);
      logger.warn(errorMessage);
      return Either.right(errorMessage);
    } else {
      Structure2xBackwardCompatibleSynchronizer synchronizer = (Structure2xBackwardCompatibleSynchronizer) sync;
      try {
        // The stored parameters are Base64 text; they are decoded to the raw bytes the
        // synchronizer's migration expects.
        byte[] oldParameters = Base64.decodeBase64(data.parameters.getBytes(CommonUtil.UTF8));
        Map<String, Object> params = synchronizer.migrateParameters(oldParameters);
        logger.debug("Parameters have been successfully migrated: {}", params);
        // Option.option gives none if migration returned null, otherwise the migrated map on the
        // left.
        return Either.<Option<Object>, String>left(Option.<Object>option(params));
      } catch (Exception | LinkageError e) {
        return Either.right(processSyncException(e, "Failed to migrate parameters for %s synchronizer", data));
      }
    }
  }

  @Override
  public void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> properties) {

  }

  @Override
  public void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties) {

  }

  @Override
  public void processConfiguration(BackupXMLReader.ConfigurationBean configuration) {

  }

  @Override
  public void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> attributeSpecs) {

  }

  @Override
  public void processDarkFeatures(Map<String, String> properties) {

  }

  @Override
  public void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems) {

  }

  @Override
  public void processNotes(List<Note> notes) {

  }

  @Override
  public void processGenericItemHistory(List<GenericItemHistoryRecord> records, Set<Long> affectedStructures) {
    // not implemented
  }

  @Override
  public void resolveGenericItemFields() {
    // not implemented
  }

  @Override
  public GenericItem getResolvedGenericItem(long structureId, ItemIdentity itemId, String name,
    String description, Map<String, Object> params) throws StructureException
  {
    // The item is built straight from the backup fields with no lookup; itemId and the thrown
    // exception are not used here.
    return GenericItem.named(name).setDescription(description).setOwningStructure(structureId).setParameters(params)
      .build();
  }

  @Override
  public void beforeHistoriesRead() {

  }

  @Override
  public void afterHistoriesRead() {
    // Runs once all histories are read, using the structure versions collected during the restore.
    myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
  }

  @Override
  @Nullable
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    assert CoreIdentities.isIssue(itemId);
    // The same identity is returned if the issue still resolves, otherwise null, so missing issues
    // are left out. itemData is ignored.
    return myItemResolver.resolveUnchecked(itemId) != null ? itemId : null;
  }

  @Override
  public void processSavedColumns(List<BackupXMLReader.SavedColumnData> savedColumns) {

  }

  @Override
  public void processViews(List<BackupXMLReader.ViewData> views) {
    super.processViews(views);

    // Runs after the base class has restored the views, so the default settings are applied last.
    updateDefaultAssociatedViews();
  }

  private void updateDefaultAssociatedViews() {
    // Applies the default associated views stored in the property service as the default view settings

    String json = myPropertyService.getString(KEY_DEFAULT_ASSOCIATED_VIEWS, null);
    // With no stored property there is nothing to apply.
    if (json == null) {
      return;
    }

    final ViewSettings.Builder defaultAssociatedViews = StructureUtil.fromJson(json, ViewSettings.Builder.class);
    // JSON that does not parse into a builder is skipped silently.
    if (defaultAssociatedViews == null) {
      return;
    }

    final ViewSettings build = defaultAssociatedViews.build();
    try {
      myViewManager.setDefaultViewSettings(build);
    } catch (StructureException e) {
      String msg = "Failed to update default view settings";
      logger.error(msg, e);
      // The failure is logged and added to the errors container, and the restore goes on.
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
    }
  }

  @Override
  protected BackupXMLReader createXMLReader(@NotNull File file) {
    // The 2.x reader gets this operation as its callback target, along with the shared logger and
    // item resolver.
    return new BackupXMLReader2x(file, this, logger, myItemResolver);
  }

}
