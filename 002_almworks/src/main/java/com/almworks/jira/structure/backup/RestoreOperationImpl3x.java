/*
 * Restores Structure data from a 3.x-format backup by implementing the callbacks that a
 * BackupXMLReader3x, created in createXMLReader with this object as its target, invokes while
 * parsing the file. Structures, rows, generators, effectors, folders and generic items are written
 * with manual ID processing switched on between beforeStructuresRead/afterStructuresRead and again
 * between beforeHistoriesRead/afterHistoriesRead. Backed-up row IDs are translated once and cached
 * in myResolvedRows, so every later forest in the same run reuses the same restored rows. Generic
 * items whose parameters carry field entries are recorded per structure and finished later by
 * resolveGenericItemFields through a StructureFieldResolver. Most per-item failures are logged and
 * added to the errors container so the rest of the restore carries on.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.darkfeature.DarkFeaturesHelper;
import com.almworks.jira.structure.db.EffectorInstanceAO;
import com.almworks.jira.structure.db.FolderAO;
import com.almworks.jira.structure.db.GeneratorAO;
import com.almworks.jira.structure.db.GenericItemAO;
import com.almworks.jira.structure.db.NoteAO;
import com.almworks.jira.structure.db.RowAO;
import com.almworks.jira.structure.db.SavedColumnAO;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.effector.EffectorInstanceManagerInternals;
import com.almworks.jira.structure.folder.AOBasedFolderManager;
import com.almworks.jira.structure.forest.ClipboardManager;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentChange;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentStore;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.generator.GeneratorManagerFacade;
import com.almworks.jira.structure.generic.AOBasedGenericItemManager;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.savedcolumn.BackupAvailableColumnSource;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.RawEntity;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the shared restore flow with 3.x-specific handlers; the row cache and the pending
 * field-resolution map fill up across calls and are never cleared in this class.
 */
public class RestoreOperationImpl3x extends AbstractRestoreOperation {
  private final GeneratorManager myGeneratorManager;
  private final EffectorInstanceManagerInternals myEffectorManager;
  private final FolderManager myFolderManager;
  private final StructurePropertyService myStructurePropertyService;
  private final StructureItemPropertyManager myStructureItemPropertyManager;
  private final GenericItemManager myGenericItemManager;
  private final ManualAdjustmentStore myManualAdjustmentStore;
  private final SavedColumnManager mySavedColumnManager;
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  /**
   * Built in the constructor from the i18n and generic-item field services; both
   * resolveGenericItemFields and getResolvedGenericItem delegate to it.
   */
  private final StructureFieldResolver myStructureFieldResolver;

  /** Mapping from structure ID to generic item IDs that need field resolution. */
  private final Map<Long, Set<ItemIdentity>> structureItemsPendingFieldResolution = new HashMap<>();

  /**
   * Shared by readJson to parse the JSON parameters of generators, effectors and generic items.
   */
  @SuppressWarnings("ConstantConditions")
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  /**
   * HPPC-long-long map of backed-up row IDs to restored row IDs.
   * A value of 0 means the row has not been mapped yet.
   */
  private final LongLongHppcOpenHashMap myResolvedRows = new LongLongHppcOpenHashMap();

  /**
   * Passes the shared services to AbstractRestoreOperation and stores the rest; the only object it
   * builds itself is the StructureFieldResolver.
   */
  public RestoreOperationImpl3x(AOLock lock, StructureDatabaseProvider databaseProvider, ItemResolver itemResolver,
    RowManagerInternals rowManager, PropertyService propertyService, AOBasedStructureManager structureManager,
    StructureSyncManager syncManager, StructureViewManager viewManager, StructureFavoriteManager favoriteManager,
    PerspectiveManager perspectiveManager, ClipboardManager clipboardManager, StructureCacheHelper cacheHelper,
    ExtensionService extensionService, HistoryRecorder historyRecorder, UserManager userManager,
    GeneratorManager generatorManager, EffectorInstanceManagerInternals effectorManager, FolderManager folderManager,
    StructurePropertyService structurePropertyService, StructureItemPropertyManager structureItemPropertyManager,
    GenericItemManager genericItemManager, ManualAdjustmentStore manualAdjustmentStore,
    ProjectRoleManager projectRoleManager, StructureConfiguration structureConfiguration, I18nHelper i18nHelper,
    SavedColumnManager savedColumnManager, StoredNoteManagerInternals noteManager,
    GenericItemHistoryManager genericItemHistoryManager, StructureFieldManager structureFieldManager,
    GenericItemFieldAccessorManager fieldAccessorManager, GenericItemFieldConfigService genericItemFieldConfigService)
  {
    super(lock, databaseProvider, itemResolver, rowManager, propertyService, structureManager, syncManager, viewManager,
      favoriteManager, noteManager, perspectiveManager, clipboardManager, cacheHelper, extensionService, historyRecorder,
      userManager, structureConfiguration, projectRoleManager, i18nHelper);
    myGeneratorManager = generatorManager;
    myEffectorManager = effectorManager;
    myFolderManager = folderManager;
    myStructurePropertyService = structurePropertyService;
    myStructureItemPropertyManager = structureItemPropertyManager;
    myGenericItemManager = genericItemManager;
    myManualAdjustmentStore = manualAdjustmentStore;
    mySavedColumnManager = savedColumnManager;
    myGenericItemHistoryManager = genericItemHistoryManager;
    myStructureFieldResolver = new StructureFieldResolver(i18nHelper, myGenericItemManager,
      structureFieldManager, fieldAccessorManager, genericItemFieldConfigService);
  }

  @Override
  public void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> properties) {
    for (BackupXMLReader.StructurePropertyBean property : properties) {
      // Cancellation is checked before each property, so a cancel keeps the properties already
      // written and skips the rest.
      if (myRestoreReader.getProgress().isCancelled())
        break;
      // Properties with a null or empty value are not written at all.
      if (property.value != null && property.value.length() > 0)
        myStructurePropertyService.setValue(property.structureId, property.key, property.value);
    }
  }

  @Override
  public void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties) {
    // The outer catch of StorageSubsystemException ends the whole loop, while the inner catch of
    // IllegalArgumentException skips only the one property and moves on.
    try {
      for (BackupXMLReader.StructureItemPropertyBean itemProperty : itemProperties) {
        // Returning here has the same effect as breaking, since nothing follows the loop.
        if (myRestoreReader.getProgress().isCancelled())
          return;
        if (itemProperty.value != null && itemProperty.value.length() > 0) {
          try {
            myStructureItemPropertyManager.updateProperty(
                StructureItemPropertyManager.PropertyKey.create(itemProperty.structureId, itemProperty.itemId, itemProperty.fieldName),
                itemProperty.value);
          } catch (IllegalArgumentException e) {
            // The {} placeholders are filled by fieldName, itemId and structureId in that order.
            String msg = "Failed to restore item property {} for item {} in structure {}.";
            logger.warn(msg, itemProperty.fieldName, itemProperty.itemId, itemProperty.structureId);
          }
        }
      }
    } catch (StorageSubsystemException e) {
      logger.warn("Failed to restore item properties", e);
    }
  }

  @Override
  public void processConfiguration(BackupXMLReader.ConfigurationBean configuration) {
    // Delegates entirely; problems found while applying the configuration go into the shared
    // errors container.
    BackupConfigurationUtil.processConfiguration(myStructureConfiguration, myI18nHelper, getErrorsContainer(), configuration, myPermissionResolver);
  }

  @Override
  public void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> restAttributeSpecs) {
    // Defaults to STANDARD so an unknown mode number still yields usable settings; the bad mode is
    // reported rather than thrown.
    AttributeSensitivityMode attributeSensitivityMode = AttributeSensitivityMode.STANDARD;
    try {
      attributeSensitivityMode = AttributeSensitivityMode.valueOf(mode);
    } catch (IllegalArgumentException ex) {
      String warningText = myI18nHelper.getText("s.admin.restore.attribute-settings.warning.sensitivity.mode", mode);
      getErrorsContainer().reportProblem(warningText);
    }
    // For empty input the loop adds nothing, so the immutable empty set is never written to.
    Set<AttributeSpec<?>> nonSensitiveSpecs = restAttributeSpecs.isEmpty() ? Collections.emptySet() : new HashSet<>();
    for (RestAttributeSpec restAttributeSpec: restAttributeSpecs) {
      try {
        // Each spec is converted on its own; an invalid one is reported and dropped while the
        // others are kept, e.g. three specs with one invalid give two non-sensitive specs.
        nonSensitiveSpecs.add(RestAttributeSpec.fromRestNotNull(restAttributeSpec));
      } catch (IllegalArgumentException ex) {
        String warningText = myI18nHelper.getText("s.admin.restore.attribute-settings.warning.nonsensitive.attributes", restAttributeSpec.toString());
        getErrorsContainer().reportProblem(warningText);
      }
    }
    // Settings are always replaced, even when every spec failed, in which case the set is empty.
    myStructureConfiguration.setAttributeSensitivitySettings(new ImmutableAttributeSensitivitySettingsBean(attributeSensitivityMode, nonSensitiveSpecs));
  }

  @Override
  public void processDarkFeatures(Map<String, String> properties) {
    DarkFeaturesHelper.restoreValues(properties);
  }

  @Override
  public void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems) {
    // The provider gets only the reader and a problem callback; resolvedItems is not handed on.
    provider.restore(reader, getErrorsContainer()::reportProblem);
  }

  @Override
  public void processNotes(List<Note> notes) {
    try {
      // Enabling sits inside the try, so the finally block still calls disable even when enabling
      // or a note throws.
      enableManualIDs(NoteAO.class);
      // Each note is restored on its own; processNote catches StructureException so one bad note
      // does not stop the rest.
      notes.forEach(this::processNote);
    } finally {
      disableManualIDs(NoteAO.class);
    }
  }

  @Override
  public void processGenericItemHistory(List<GenericItemHistoryRecord> records, Set<Long> affectedStructures) {
    // clear all records for restored items
    Set<ItemIdentity> itemIds = records.stream().map(GenericItemHistoryRecord::getItemId).collect(Collectors.toSet());
    // Old history is removed only for items that appear in this batch, so adding the records
    // afterwards does not stack them on top of earlier ones for those items.
    myGenericItemHistoryManager.removeRecordsForItems(itemIds);
    // add records
    myGenericItemHistoryManager.addRecords(records);
  }

  private void processNote(Note note) {
    try {
      // A StructureException is logged with the note ID and reported, and the caller continues
      // with the next note.
      myStoredNoteManager.restoreNote(note);
    } catch (StructureException e) {
      logger.warn("Failed to restore note {}", note.getId(), e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(e.getMessage(), e));
    }
  }

  @Override
  public void processSavedColumns(List<BackupXMLReader.SavedColumnData> savedColumns) {
    try {
      // The whole loop runs inside manualIDsProcessing for SavedColumnAO; the callable returns
      // null because its result is not needed.
      myDatabaseProvider.manualIDsProcessing(SavedColumnAO.class, () -> {
        for (BackupXMLReader.SavedColumnData data : savedColumns) {
          SavedColumnSource columnSource = mySavedColumnManager.getColumnSource(data.sourceId);
          // Sources that do not support backup, including a null source, fail instanceof and are
          // skipped without a report.
          if (columnSource instanceof BackupAvailableColumnSource) {
            BackupAvailableColumnSource bacs = (BackupAvailableColumnSource) columnSource;
            try {
              // The column is restored under its backed-up ID with SUDO_CONTEXT, so no user
              // permission context is applied.
              bacs.restore(data.id, data.inputParameters, data.additionalData, SimpleSavedColumnContext.SUDO_CONTEXT);
            } catch (StructureException e) {
              String msg = "Failed to restore a saved column " + data.inputParameters;
              logger.warn(msg, e);
              getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
            }
          }
        }
        return null;
      });
    } catch (Exception e) {
      String msg = "Unexpected error trying to restore a saved column";
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
    }
  }

  @Override
  protected Forest resolveRows(long structureId, ItemForest forest, boolean reportProgress) {
    ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();

    // translate rows
    LongArray rowIds = new LongArray(forest.getForest().size());
    int resolved = 0;
    int total = forest.getForest().size();
    for (LongIterator it : forest.getForest().getRows()) {
      // Post-increment gives progress values 0 to total-1; on cancel the loop breaks and the
      // returned forest holds only the rows handled so far.
      if (reportProgress && resolveRowsProgressCancelled(resolved++, total, structureId))
        break;
      final long rowId = it.value();
      long resolvedRowId = myResolvedRows.get(rowId);
      // Zero is the not-yet-mapped marker, so a row whose restored ID came back as zero would be
      // restored again on its next appearance.
      if (resolvedRowId == 0L) {
        StructureRow row = forest.getRow(rowId);
        ItemIdentity itemId = row.getItemId();
        StructureItemType<?> itemType = itemTypes.getItemType(itemId);
        if (itemType instanceof StructureOwnedItemType) {
          try {
            itemId = ((StructureOwnedItemType<?>)itemType).getOwnedItem(itemId, structureId, false);
          } catch (Exception | LinkageError e) {
            logger.warn("Error associating " + itemId + " with structure " + structureId, e);
          }
        }
        // Temporary IDs are not passed to the row manager and keep their own value.
        if (IdPartitioning.isTemporaryId(rowId))
          resolvedRowId = rowId;
        else
          resolvedRowId = myRowManager.restoreRow(rowId, itemId, row.getSemantics());

        // Cached so any later forest in this restore that contains the same backed-up row gets the
        // same restored ID.
        myResolvedRows.put(rowId, resolvedRowId);
      }
      rowIds.add(resolvedRowId);
    }

    // Depths are cut to the number of rows actually resolved so both arrays stay aligned after a
    // cancel, e.g. total 10 and cancelled after 4 rows gives subList(0, 4).
    IntArray depths = IntArray.copy(forest.getForest().getDepths().subList(0, rowIds.size()));
    //noinspection deprecation
    return new ArrayForest(rowIds, depths, true);
  }

  @Override
  protected LongList resolveRowList(long structureId, ItemForest forest) {
    // A null forest gives a null list; progress is not reported for row lists.
    if (forest == null)
      return null;
    LongList resolvedRows = resolveRows(structureId, forest, false).getRows();

    // we cannot keep any of the temporary IDs in the resolved list
    // we simply reset them to default
    LongArray resolvedZeroTmp = null;
    int index = 0;
    for (LongIterator it : resolvedRows) {
      long rowId = it.value();
      if (IdPartitioning.isTemporaryId(rowId)) {
        if (resolvedZeroTmp == null)
          resolvedZeroTmp = new LongArray(resolvedRows);
        resolvedZeroTmp.set(index, 0L);
      }
      index++;
    }

    return resolvedZeroTmp != null ? resolvedZeroTmp : resolvedRows;
  }

  @Override
  protected void restoreManualAdjustments(long structureId, @NotNull ManualAdjustments manualAdjustments) {
    try {
      // Every stored adjustment is turned into an add change and applied in a single call, so a
      // RuntimeException drops all adjustments for that structure.
      myManualAdjustmentStore.applyChanges(structureId, manualAdjustments.getAdjustments().stream()
        .map(AdjustmentChange::add).collect(Collectors.toList()));
    } catch (RuntimeException e) {
      String msg = "Failed to restore manual adjustments for structure " + structureId;
      logger.warn(msg, e);
      // Reported as a structure-specific problem, and the restore of other data continues.
      getErrorsContainer().reportStructureOtherProblem(structureId, BackupUtil.errorMessage(msg, e));
    }
  }

  @Override
  public void beforeStructuresRead() {
    // If any of the six classes fails to enable, enableManualIDs disables the ones already enabled
    // and throws.
    enableManualIDs(StructureAO.class, RowAO.class, GeneratorAO.class, EffectorInstanceAO.class, FolderAO.class, GenericItemAO.class);
  }

  @Override
  public void afterStructuresRead() {
    try {
      // The flag is set inside try so the disable in finally is reached along the same path as
      // every other after-callback.
      myIsStructuresProcessed = true;
    } finally {
      disableManualIDs(StructureAO.class, RowAO.class, GeneratorAO.class, EffectorInstanceAO.class, FolderAO.class, GenericItemAO.class);
    }
  }

  @SafeVarargs
  private final void enableManualIDs(Class<? extends RawEntity<?>>... classes) {
    List<Class<? extends RawEntity<?>>> enabled = new ArrayList<>();
    Exception problem = null;
    for (Class<? extends RawEntity<?>> clazz : classes) {
      try {
        // Unchecked cast only to match the provider's parameter type; generics are erased at
        // runtime so nothing is checked here.
        @SuppressWarnings("unchecked") Class<RawEntity<?>> erasedClass = (Class<RawEntity<?>>)clazz;
        myDatabaseProvider.enableManualIDsProcessing(erasedClass);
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
          @SuppressWarnings("unchecked") Class<RawEntity<?>> erasedClass = (Class<RawEntity<?>>)clazz;
          myDatabaseProvider.disableManualIDsProcessing(erasedClass);
        } catch (Exception e) {
          logger.warn("error disabling manual IDs for " + clazz.getName(), e);
        }
      }
      throw new StorageSubsystemException(problem);
    }
  }

  @SafeVarargs
  private final void disableManualIDs(Class<? extends RawEntity<?>>... classes) {
    Exception problem = null;
    for (Class<? extends RawEntity<?>> clazz : classes) {
      try {
        @SuppressWarnings("unchecked") Class<RawEntity<?>> erasedClass = (Class<RawEntity<?>>)clazz;
        myDatabaseProvider.disableManualIDsProcessing(erasedClass);
      } catch (Exception e) {
        logger.warn("error disabling manual IDs for " + clazz.getName(), e);
        if (problem == null)
          problem = e;
      }
    }
    if (problem != null)
      throw new StorageSubsystemException(problem);
  }

  @Override
  protected Either<Option<Object>, String> getSynchronizerParameters(StructureSynchronizer sync,
    BackupXMLReader.SyncInstanceBackupData data)
  {
    try {
      Object parametersInstance = sync.restoreParameters(data.parameters);
      return Either.left(Option.option(parametersInstance));
    } catch (Exception | LinkageError e) {
      return Either.right(processSyncException(e, "Cannot restore parameters in %s", data));
    }
  }

  @Override
  public void beforeHistoriesRead() {
    // Same classes as before the structures except StructureAO.
    enableManualIDs(RowAO.class, GeneratorAO.class, EffectorInstanceAO.class, FolderAO.class, GenericItemAO.class);
  }

  @Override
  public void afterHistoriesRead() {
    try {
      // Versions are fixed while manual IDs are still on; if both the fix and the disable throw,
      // the exception from finally replaces the first one.
      myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
    } finally {
      disableManualIDs(RowAO.class, GeneratorAO.class, EffectorInstanceAO.class, FolderAO.class, GenericItemAO.class);
    }
  }

  @Override
  @Nullable
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isGenerator(itemId))
      return restoreGenerator(itemId, itemData);

    if (CoreIdentities.isEffector(itemId))
      return restoreEffector(itemId, itemData);

    // Folder identities without a long ID fall through to the later checks.
    if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId())
      return restoreFolder(itemId, itemData);

    // Only the exact string "true" counts; a missing key gives null and fails the test.
    if ("true".equals(itemData.get("isGenericItem")))
      return restoreGenericItem(itemId, itemData);

    // Items of other types are not created; an item that does not resolve here yields null.
    return myItemResolver.resolveUnchecked(itemId) != null ? itemId : null;
  }

  @Nullable
  private ItemIdentity restoreGenerator(ItemIdentity itemId, Map<String, String> itemData) {
    String moduleKey = itemData.get("moduleKey");
    if (moduleKey == null)
      return null;
    Map<String, Object> parameters = readJson(itemData.get("parameters"));
    // The cast to GeneratorManagerFacade throws ClassCastException if the injected manager is
    // another implementation.
    long genId = ((GeneratorManagerFacade)myGeneratorManager).restoreGenerator(itemId.getLongId(), moduleKey, parameters);
    return CoreIdentities.generator(genId);
  }

  @Nullable
  private ItemIdentity restoreEffector(ItemIdentity itemId, Map<String, String> itemData) {
    String moduleKey = itemData.get("moduleKey");
    if (moduleKey == null)
      return null;
    Map<String, Object> parameters = readJson(itemData.get("parameters"));
    long instanceId = myEffectorManager.restoreEffectorInstance(itemId.getLongId(), moduleKey, parameters);
    return CoreIdentities.effector(instanceId);
  }

  @Nullable
  private ItemIdentity restoreFolder(ItemIdentity itemId, Map<String, String> itemData) {
    String name = itemData.get("name");
    if (name == null)
      return null;
    // The cast to AOBasedFolderManager throws ClassCastException if the injected manager is
    // another implementation.
    long folderId = ((AOBasedFolderManager)myFolderManager).restoreFolder(itemId.getLongId(), Folder.named(name).build());
    return CoreIdentities.folder(folderId);
  }

  @Override
  public void resolveGenericItemFields() {
    structureItemsPendingFieldResolution.forEach((structureId, items) -> {
      myStructureFieldResolver.resolveGenericItemFields(myRestoreReader, structureId, items);
    });
  }

  @Override
  public GenericItem getResolvedGenericItem(
    long structureId, ItemIdentity itemId, String name, String description, Map<String, Object> params) throws StructureException {
    // Delegates with the current reader so the resolver can look up the backed-up data it needs.
    return myStructureFieldResolver.resolveGenericItem(myRestoreReader, structureId, itemId, name, description, params);
  }

  @Nullable
  private ItemIdentity restoreGenericItem(ItemIdentity itemId, Map<String, String> itemData) {
    String name = itemData.get("name");
    if (name == null) {
      return null;
    }
    Map<String, Object> parameters = readJson(itemData.get("parameters"));
    Long structureId = Long.valueOf(itemData.get("structureId"));

    // Whether any field entries will be resolved in resolveGenericItemFields
    // Done to avoid creating a HashSet if no further work will be done for structureId
    boolean mayNeedFieldResolution = !GenericItemFieldsUtil.extractFieldsMap(parameters).isEmpty();
    // The item is recorded as pending before restoreItem runs, so it stays pending even if the
    // restore below fails.
    if (mayNeedFieldResolution) {
      structureItemsPendingFieldResolution
          .computeIfAbsent(structureId, k -> new HashSet<>())
          .add(itemId);
    }

    // The item is bound to its owning structure and keeps its parsed parameters, which may be
    // null.
    GenericItem item = GenericItem.named(name)
        .setDescription(itemData.get("description"))
        .setOwningStructure(structureId)
        .setParameters(parameters)
        .build();
    try {
      // The cast to AOBasedGenericItemManager throws ClassCastException for other implementations;
      // a StructureException is reported and yields null.
      return ((AOBasedGenericItemManager)myGenericItemManager).restoreItem(itemId, item);
    } catch (StructureException e) {
      String msg = "Failed to restore item " + itemId;
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  @NotNull
  @Override
  protected BackupXMLReader createXMLReader(@NotNull File file) {
    // The reader gets this object as its callback target, so parsing drives every process and
    // resolve method above.
    return new BackupXMLReader3x(file, this, logger, myItemResolver, myExtensionService);
  }

  private Map<String, Object> readJson(@Nullable String json) {
    //noinspection ConstantConditions
    return json != null ? StructureUtil.fromJson(json, myObjectMapper) : null;
  }
}
