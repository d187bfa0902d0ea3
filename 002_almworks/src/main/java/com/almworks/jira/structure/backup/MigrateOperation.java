/*
 * Migrates chosen structures and the data tied to them from a backup file into this instance. It
 * does this by serving as the callback target of a BackupXMLReader3x, which drives the read and
 * calls the process, resolve and before/after hooks. setParams must run first: it builds the
 * reader and records the caller and the map from backup structure ids to target ids. migrate then
 * runs the whole read under the database lock. The callbacks fill translation maps for structures,
 * rows, synchronizers, views, notes, saved columns and owned items, so callbacks for dependent
 * data can re-key it to local ids and drop what has no mapping. Problems collect in the reader's
 * error container; getMigrateErrors and getStructureNames re-key them to local structure ids.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.MigrationMapping;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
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
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.darkfeature.DarkFeaturesHelper;
import com.almworks.jira.structure.db.StructureAO;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentChange;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentStore;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.itemproperty.note.Notes;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.permissionscheme.BasicPermissionScheme;
import com.almworks.jira.structure.permissionscheme.StructureBasedPermissionScheme;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.savedcolumn.BackupAvailableColumnSource;
import com.almworks.jira.structure.savedcolumn.DecomposedColumnId;
import com.almworks.jira.structure.savedcolumn.SavedColumn;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.structure.AOBasedStructureManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateOperation extends AbstractMigrateOperation {
  private static final Logger logger = LoggerFactory.getLogger(MigratePreviewOperation.class);
  private final AOLock myLock;
  private final IssueManager myIssueManager;
  private final ProjectComponentManager myComponentManager;
  private final VersionManager myVersionManager;
  private final ItemResolver myItemResolver;
  private final AOBasedStructureManager myStructureManager;
  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final EffectorInstanceManager myEffectorManager;
  private final FolderManager myFolderManager;
  private final HistoryRecorder myHistoryRecorder;
  private final StructureSyncManager mySyncManager;
  private final UserManager myUserManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureViewManager myViewManager;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final ExtensionService myExtensionService;
  private final StructureCacheHelper myCacheHelper;
  private final StructureConfiguration myStructureConfiguration;
  private final StructurePropertyService myStructurePropertyService;
  private final StructureItemPropertyManager myStructureItemPropertyManager;
  private final ManualAdjustmentStore myManualAdjustmentStore;
  private final SavedColumnManager mySavedColumnManager;
  private final StoredNoteManagerInternals myNoteManagerInternals;
  private final StructureFieldResolver myStructureFieldResolver;
  private BackupXMLReader3x myMigrateReader;
  private Map<Long, Long> mySelectedStructures;
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();
  /**
   * Local structure id to the forest version read from the backup; handed to
   * fixForestVersionsAfterRestore once histories are read.
   */
  private final LongIntHppcOpenHashMap myValidStructureVersions = new LongIntHppcOpenHashMap();
  /**
   * Backup row id to the row created here, shared by every structure forest, history change and
   * manual adjustment, so the same backup row id always maps to one local row.
   */
  private final LongLongHppcOpenHashMap myResolvedRows = new LongLongHppcOpenHashMap();
  /**
   * Item identity to the different identity an owned item type returned for it; used to re-key the
   * item map given to extension providers.
   */
  private final Map<ItemIdentity, ItemIdentity> myChangedOwnedItems = new HashMap<>();
  /**
   * Backup structure id to the local id of the saved structure; an entry exists only after a
   * successful save, so every dependent callback uses it to decide whether to keep or drop data.
   */
  private final Map<Long, Long> myLocalStructureIds = new HashMap<>();
  /**
   * Backup synchronizer instance id to the locally installed synchronizer id, used when
   * translating history entries.
   */
  private final Map<Long, Long> myLocalSynchronizerIds = new HashMap<>();
  /**
   * Backup view id to local view id; an unchanged existing view maps to itself.
   */
  private final Map<Long, Long> myLocalViewIds = new HashMap<>();
  /**
   * Backup note id to local note id; equal when an identical note already exists.
   */
  private final Map<String, String> myLocalNoteIds = new HashMap<>();
  /**
   * Saved column ids from the backup, always stored with modified=false, to their local
   * counterparts.
   */
  private final Map<DecomposedColumnId, DecomposedColumnId> myLocalSavedColumnIds = new HashMap<>();
  private final Map<Long, Long> myChangedPerspectiveIds = new HashMap<>();
  /**
   * Structures whose selection gave no target id, keyed by backup id and saved only in
   * afterStructuresRead, after manual id processing is turned off.
   */
  private final Map<Long, FullStructureData> myPostponedStructures = new HashMap<>();
  /**
   * Backup ids of structures holding ApplyStructure permission rules, whose referenced structure
   * ids are rewritten once all structures have local ids.
   */
  private final LongArray myStructuresWithApplyRules = new LongArray();
  private final GenericItemManager myGenericItemManager;
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  /**
   * Generic items created during item resolution, grouped by the structure id from their item
   * data, so resolveGenericItemFields can process them per migrated structure.
   */
  private final Map<Long, Set<ItemIdentity>> structureItemsPendingResolution = new HashMap<>();
  private ApplicationUser myCaller;

  /**
   * Orders modes by strictness, PERMISSIVE (0) below STANDARD (1) below STRICT (2); with values
   * this small the subtraction cannot overflow.
   */
  private static final Comparator<AttributeSensitivityMode> SENSITIVITY_MODE_COMPARATOR =
      new Comparator<AttributeSensitivityMode>() {
        private final Map<AttributeSensitivityMode, Integer> attributeSensitivityModeStrictness = ImmutableMap.of(
            AttributeSensitivityMode.PERMISSIVE, 0,
            AttributeSensitivityMode.STANDARD, 1,
            AttributeSensitivityMode.STRICT, 2);

        @Override
        public int compare(AttributeSensitivityMode mode1, AttributeSensitivityMode mode2) {
          return attributeSensitivityModeStrictness.get(mode1) - attributeSensitivityModeStrictness.get(mode2);
        }
      };

  /**
   * The StructureManager is cast to AOBasedStructureManager because restoreStructure and
   * fixForestVersionsAfterRestore are called on it; any other implementation fails here with
   * ClassCastException.
   */
  public MigrateOperation(AOLock lock, IssueManager issueManager, ProjectManager projectManager,
      ProjectComponentManager componentManager, VersionManager versionManager, ItemResolver itemResolver,
      StructureManager structureManager, RowManager rowManager, GeneratorManager generatorManager,
      EffectorInstanceManager effectorManager, FolderManager folderManager, HistoryRecorder historyRecorder,
      StructureSyncManager syncManager, StructureCacheHelper cacheHelper, UserManager userManager,
      StructureFavoriteManager favoriteManager, StructureViewManager viewManager,
      StructureDatabaseProvider databaseProvider, ExtensionService extensionService,
      StructurePropertyService structurePropertyService, StructureItemPropertyManager structureItemPropertyManager,
      ManualAdjustmentStore manualAdjustmentStore, ProjectRoleManager projectRoleManager, I18nHelper i18nHelper,
      GenericItemManager genericItemManager, StructureConfiguration structureConfiguration,
      SavedColumnManager savedColumnManager, GenericItemHistoryManager genericItemHistoryManager,
      StoredNoteManagerInternals noteManagerInternals, StructureFieldManager structureFieldManager,
      GenericItemFieldAccessorManager fieldAccessorManager,
      GenericItemFieldConfigService genericItemFieldConfigService) {
    super(i18nHelper, itemResolver, projectManager, projectRoleManager);
    myLock = lock;
    myIssueManager = issueManager;
    myComponentManager = componentManager;
    myVersionManager = versionManager;
    myItemResolver = itemResolver;
    myStructureManager = (AOBasedStructureManager) structureManager;
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    myEffectorManager = effectorManager;
    myFolderManager = folderManager;
    myHistoryRecorder = historyRecorder;
    mySyncManager = syncManager;
    myUserManager = userManager;
    myFavoriteManager = favoriteManager;
    myViewManager = viewManager;
    myDatabaseProvider = databaseProvider;
    myExtensionService = extensionService;
    myCacheHelper = cacheHelper;
    myStructureConfiguration = structureConfiguration;
    myStructurePropertyService = structurePropertyService;
    myStructureItemPropertyManager = structureItemPropertyManager;
    myManualAdjustmentStore = manualAdjustmentStore;
    myGenericItemManager = genericItemManager;
    mySavedColumnManager = savedColumnManager;
    myNoteManagerInternals = noteManagerInternals;
    myGenericItemHistoryManager = genericItemHistoryManager;
    myStructureFieldResolver = new StructureFieldResolver(i18nHelper, myGenericItemManager, structureFieldManager, fieldAccessorManager, genericItemFieldConfigService);
  }

  @Override
  public String toString() {
    return "[Structure Migration]";
  }

  /**
   * Builds and configures the reader that drives the migration and returns this for chaining. The
   * selection map's keys limit which structures are read; its values are target ids, where null or
   * 0 means the structure gets a new id. readPermissions controls both structure and view
   * permissions.
   */
  public MigrateOperation setParams(File file, boolean readPermissions, boolean readSynchronizers,
      boolean readHistories, boolean readGenericItemHistory, boolean readFavoriteStructures, boolean readViews,
      boolean readViewAssociations, boolean readPerspectives, boolean readStructureProperties,
      boolean readStructureItemProperties, boolean readManualAdjustments, boolean readConfiguration,
      boolean readDarkFeatures, boolean readSavedColumns, boolean readNotes,
      Map<Long, Long> selectedStructures, Set<String> selectedExtensions, ApplicationUser caller) {

    mySelectedStructures = selectedStructures;
    BackupXMLReader3x reader = new BackupXMLReader3x(file, this, logger,
        myItemResolver, myExtensionService);
    reader.setSelectedStructureIds(mySelectedStructures.keySet());
    reader.setReadPermissions(readPermissions);
    reader.setReadSynchronizers(readSynchronizers);
    reader.setReadHistories(readHistories);
    reader.setReadGenericItemHistory(readGenericItemHistory);
    reader.setReadFavorites(readFavoriteStructures);
    reader.setReadViews(readViews);
    reader.setReadViewPermissions(readPermissions);
    reader.setReadViewsAssociations(readViewAssociations);
    reader.setReadPerspectives(readPerspectives);
    reader.setReadStructureProperties(readStructureProperties);
    reader.setReadStructureItemProperties(readStructureItemProperties);
    reader.setReadManualAdjustments(readManualAdjustments);
    reader.setReadConfiguration(readConfiguration);
    reader.setReadDarkFeatures(readDarkFeatures);
    reader.setReadSavedColumns(readSavedColumns);
    reader.setSelectedExtensionKeys(selectedExtensions);
    reader.setReadNotes(readNotes);
    myMigrateReader = reader;
    myCaller = caller;
    return this;
  }

  /**
   * Delegates to the reader, so setParams must have been called first.
   */
  public void checkBackupFile() throws IOException {
    myMigrateReader.checkBackupFile();
  }

  /**
   * The lock is held for the entire read, so every callback runs under it; finally releases it
   * even when reading throws IOException.
   */
  public void migrate() throws IOException {
    logger.info(this + " migration started");
    myLock.lock();
    try {
      myMigrateReader.read();
    }
    finally {
      myLock.unlock();
    }
  }

  @Override
  public void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> properties) {
    for (BackupXMLReader.StructurePropertyBean property : properties) {
      Long newStructureId = myLocalStructureIds.get(property.structureId);
      if (newStructureId != null) {
        myStructurePropertyService.setValue(newStructureId, property.key, property.value);
      }
    }
  }

  @Override
  public void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties) {
    // A StorageSubsystemException stops the rest of the list; per-property argument errors are
    // caught inside processStructureItemProperty and do not.
    try {
      itemProperties.forEach(this::processStructureItemProperty);
    }
    catch (StorageSubsystemException e) {
      logger.warn("Failed to migrate item properties", e);
    }
  }

  /**
   * Skips properties of unmigrated structures and of notes that were not migrated; an
   * IllegalArgumentException is logged only for the failing property.
   */
  private void processStructureItemProperty(BackupXMLReader.StructureItemPropertyBean itemProperty) {
    Long newStructureId = myLocalStructureIds.get(itemProperty.structureId);
    if (newStructureId == null) {
      return;
    }
    try {
      processMigratedProperty(newStructureId, itemProperty.itemId, itemProperty.fieldName)
          .ifPresent(prop -> myStructureItemPropertyManager.updateProperty(prop, itemProperty.value));
    }
    catch (IllegalArgumentException e) {
      logger.warn("Failed to restore item property {} for item {} in structure {}.", itemProperty.fieldName,
          itemProperty.itemId, itemProperty.structureId);
    }
  }

  /**
   * Field names that denote stored notes are renamed to the migrated note id; all other field
   * names are kept unchanged.
   */
  private Optional<StructureItemPropertyManager.PropertyKey> processMigratedProperty(long structureId, ItemIdentity itemId, String fieldName) {
    if (Notes.isStoredNoteId(fieldName)) {
      return processMigratedNoteProperty(structureId, itemId, fieldName);
    }

    return Optional.of(StructureItemPropertyManager.PropertyKey.create(structureId, itemId, fieldName));
  }

  private Optional<StructureItemPropertyManager.PropertyKey> processMigratedNoteProperty(long structureId, ItemIdentity itemId, String noteId) {
    // A note that was not migrated has no mapping, so its property is dropped rather than pointing
    // to a foreign note id.
    if (!myLocalNoteIds.containsKey(noteId)) {
      return Optional.empty();
    }
    String newNoteId = myLocalNoteIds.get(noteId);
    return Optional.of(StructureItemPropertyManager.PropertyKey.create(structureId, itemId, newNoteId));
  }

  @Override
  public void processConfiguration(BackupXMLReader.ConfigurationBean configuration) {
    BackupConfigurationUtil.processConfiguration(myStructureConfiguration, myI18nHelper, getErrorsContainer(),
        configuration, myPermissionResolver);
  }

  @Override
  public void processDarkFeatures(Map<String, String> properties) {
    DarkFeaturesHelper.restoreValues(properties);
  }

  /**
   * Merges backup sensitivity settings into the current ones without loosening them: the stricter
   * mode wins and non-sensitive attributes are the union. Example: backup STANDARD (1) with
   * current STRICT (2) compares to -1, so STRICT is kept.
   */
  @Override
  public void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> restAttributeSpecs) {
    // process sensitivity mode
    AttributeSensitivityMode attributeSensitivityMode = AttributeSensitivityMode.PERMISSIVE;
    try {
      // An unknown mode number is reported and PERMISSIVE stays; being the least strict, it always
      // loses to the current mode below.
      attributeSensitivityMode = AttributeSensitivityMode.valueOf(mode);
    }
    catch (IllegalArgumentException ex) {
      String warning = myI18nHelper.getText("s.admin.migrate.attribute-settings.invalid.sensitivity.mode", mode);
      getErrorsContainer().reportProblem(warning);
    }

    // process non-sensitive AttributeSpecs
    boolean customFieldsWarningIncluded = false;
    Set<AttributeSpec<?>> nonSensitiveSpecsToStore = new HashSet<>();
    for (RestAttributeSpec restAttributeSpec : restAttributeSpecs) {
      try {
        AttributeSpec<?> attributeSpec = RestAttributeSpec.fromRestNotNull(restAttributeSpec);
        // The custom field warning is reported at most once per call, even if several specs use
        // custom fields.
        if (!customFieldsWarningIncluded && (
            "customfield".equals(attributeSpec.getId()) ||
            isCustomFieldUsedInParams(attributeSpec.getParamsMap()))) {
          String warning =
              myI18nHelper.getText("s.admin.migrate.attribute-settings.nonsensitive.attributes.customfield-included");
          getErrorsContainer().reportProblem(warning);
          customFieldsWarningIncluded = true;
        }
        nonSensitiveSpecsToStore.add(attributeSpec);
      }
      catch (IllegalArgumentException ex) {
        String warning = myI18nHelper.getText("s.admin.restore.attribute-settings.warning.nonsensitive.attributes",
            restAttributeSpec.toString());
        getErrorsContainer().reportProblem(warning);
      }
    }

    // store attribute settings in Structure db
    AttributeSensitivitySettings currentSensitivitySettings =
        myStructureConfiguration.getAttributeSensitivitySettings();
    AttributeSensitivityMode attributeSensitivityModeToStore =
        SENSITIVITY_MODE_COMPARATOR.compare(attributeSensitivityMode,
            currentSensitivitySettings.getSensitivityMode()) > 0 ?
            attributeSensitivityMode :
            currentSensitivitySettings.getSensitivityMode();
    // Current non-sensitive attributes are added, so migration never removes an existing entry.
    nonSensitiveSpecsToStore.addAll(currentSensitivitySettings.getNonSensitiveAttributes());
    myStructureConfiguration.setAttributeSensitivitySettings(new ImmutableAttributeSensitivitySettingsBean(
        attributeSensitivityModeToStore, nonSensitiveSpecsToStore));
  }

  @Override
  public void processExtensionData(StructureBackupProvider provider, BackupReader reader,
      Map<ItemIdentity, ItemIdentity> resolvedItems) {
    // The map is copied before replaceAll so the caller's map is not changed. Example: backup item
    // X resolved to Y and the owned item type replaced Y with Z, so the provider sees X mapped to
    // Z.
    if (!myChangedOwnedItems.isEmpty()) {
      resolvedItems = new HashMap<>(resolvedItems);
      resolvedItems.replaceAll((backupItemId, resolvedItemId) -> myChangedOwnedItems.getOrDefault(resolvedItemId, resolvedItemId));
    }
    // Providers get a read-only view of the structure id map.
    MigrationMapping mapping = new MigrationMappingImpl(Collections.unmodifiableMap(myLocalStructureIds), resolvedItems);
    provider.migrate(reader, mapping, getErrorsContainer()::reportProblem);
  }

  /**
   * Searches for an "id" entry equal to "customfield" at any depth, recursing into nested maps;
   * non-map values are not inspected further.
   */
  private boolean isCustomFieldUsedInParams(Map<String, Object> paramsMap) {
    for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if ("id".equals(key) &&
          "customfield".equals(value)) {
        return true;
      }
      if (value instanceof Map) {
        if (isCustomFieldUsedInParams((Map<String, Object>) value)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void processProperties(Map<String, String> properties) {
    //do nothing
  }

  @Override
  public void beforeRead() {
  }

  /**
   * Clears structure caches on every node, since the migration wrote structures, rows and
   * permissions that cached data would not reflect.
   */
  @Override
  public void afterRead() {
    myCacheHelper.clearAllStructureCachesOnAllNodes();
  }

  /**
   * Turns on manual id processing for structures so a structure restored with an explicit target
   * id keeps that id; any failure is wrapped as StorageSubsystemException.
   */
  @Override
  public void beforeStructuresRead() {
    try {
      myDatabaseProvider.enableManualIDsProcessing(StructureAO.class);
    }
    catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * A structure with a target id replaces whatever exists there and is saved at once; one without
   * a target is postponed. Returns false only when saving fails, after reporting the problem
   * against the backup id.
   */
  @Override
  public boolean processStructure(BackupXMLReader.StructureData data, Set<String> projectKeys) {
    Long receivedId = data.structureBean.getId();
    StructureBean bean = convertStructure(data.structureBean, data.owner, data.permissions);
    Long structureToReplace = bean.getId();
    if (structureToReplace == null) {
      myPostponedStructures.put(receivedId, new FullStructureData(bean, data.forest, data.version, data.manualAdjustments));
      return true;
    }

    try {
      deleteOldStructure(receivedId, structureToReplace);
      long structureId = saveStructure(receivedId,
          new FullStructureData(bean, data.forest, data.version, data.manualAdjustments));
      myLocalStructureIds.put(receivedId, structureId);
      myValidStructureVersions.put(structureId, data.version);
      return true;
    }
    catch (StructureException e) {
      String msg = "Failed to restore structure: " + bean;
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
      return false;
    }
  }

  /**
   * Works on a clone, so the reader's bean is untouched. The id becomes the selected target, or
   * null for a new structure. The owner falls back to the caller when unresolved, and permissions
   * are resolved with structures in the selection allowed as references.
   */
  private StructureBean convertStructure(StructureBean bean, BackupXMLReader.UserReference ownerUser,
                                         List<BackupXMLReader.EntityPermission> permissions) {
    bean = bean.clone();
    Long receivedId = bean.getId();
    Long newId = mySelectedStructures.get(receivedId);
    bean.setId(newId != null && newId != 0 ? newId : null);

    PermissionResolver.ResolvedOwner ro = myPermissionResolver.resolveOrCheckOwner(ownerUser, bean.getOwner());
    bean.setOwner(ro.owner != null ? ro.owner : new PermissionSubject.JiraUser(myCaller));
    PermissionResolver.ResolvedPermissions rp = myPermissionResolver.resolveOrCheckPermissions(permissions,
        bean.getPermissions(), mySelectedStructures::containsKey);
    bean.setPermissions(rp.permissions);
    // ApplyStructure rules still carry backup structure ids here, so the structure is remembered
    // for rewriting after all structures are saved.
    if (rp.permissions.stream().anyMatch(rule -> rule instanceof PermissionRule.ApplyStructure)) {
      myStructuresWithApplyRules.add(receivedId);
    }

    // A missing owner is also reported, since it was replaced by the caller.
    if (ro.owner == null || !ro.warnings.isEmpty()) {
      getErrorsContainer().reportStructureOtherProblem(receivedId, myI18nHelper.getText(
          "s.admin.migrate.owner.warning", myCaller.getName(), ro.warnings));
    }

    if (!rp.warnings.isEmpty()) {
      getErrorsContainer().reportStructureOtherProblem(receivedId, myI18nHelper.getText(
          "s.admin.restore.permissions.warning", rp.warnings));
    }
    return bean;
  }

  /**
   * isAccessible with PermissionLevel.NONE serves as an existence check. View settings and
   * synchronizers are removed first; their failures are only reported, so deletion still proceeds.
   */
  private void deleteOldStructure(@NotNull Long receivedId, @NotNull Long id) throws StructureException {
    logger.info(this + " deleting existing structure " + id + " (if it exists)");
    if (myStructureManager.isAccessible(id, PermissionLevel.NONE)) {
      resetViewSettings(receivedId, id);
      uninstallSynchronizers(receivedId, id);
      myStructureManager.deleteStructure(id);
    }
  }

  private void resetViewSettings(@NotNull Long receivedId, @NotNull Long strId) {
    try {
      myViewManager.setViewSettings(strId, null);
    }
    catch (Exception e) {
      String msg = "Failed to clear view settings";
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
    }
  }

  private void uninstallSynchronizers(@NotNull Long receivedId, @NotNull Long strId) {
    try {
      mySyncManager.uninstallSynchronizersForStructure(strId);
    }
    catch (Exception e) {
      String msg = "Failed to uninstall synchronizers";
      logger.warn(msg, e);
      getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
    }
  }

  /**
   * @param receivedId id received from user (which should not be used as actual structure id!)
   * @param data structure to be saved
   * @return id of the saved structure
   */
  private long saveStructure(long receivedId, FullStructureData data) throws StructureException {
    // restoreStructure supplies the new structure id to the callback, so rows are created knowing
    // which structure owns their items. A failure in manual adjustments is reported but leaves the
    // saved structure in place.
    long structureId = myStructureManager.restoreStructure(data.bean, id -> resolveRows(id, data.forest));
    ManualAdjustments adjustments = data.manualAdjustments;
    if (adjustments != null) {
      AdjustmentMapper mapper = new AdjustmentMapper();
      try {
        // Adjustments mapping to null, such as moves of missing rows, are dropped before being
        // added.
        myManualAdjustmentStore.applyChanges(structureId, adjustments.getAdjustments().stream()
            .map(adjustment -> mapper.map(adjustment))
            .filter(Objects::nonNull)
            .map(AdjustmentChange::add)
            .collect(Collectors.toList()));
      }
      catch (RuntimeException e) {
        String msg = "Failed to migrate manual adjustments for structure " + structureId;
        logger.warn(msg, e);
        getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
      }
    }
    return structureId;
  }

  /**
   * Row ids are translated while the depths are copied unchanged, keeping both arrays the same
   * length and order.
   */
  private Forest resolveRows(long structureId, ItemForest forest) {
    return new ArrayForest(resolveRowList(structureId, forest), IntArray.copy(forest.getForest().getDepths()), true);
  }

  private LongArray resolveRowList(long structureId, ItemForest forest) {
    // A null forest gives null, which history changes rely on for optional paths.
    if (forest == null)
      return null;

    ExtensionService.StructureItemTypes itemTypes = myExtensionService.getStructureItemTypes();

    LongArray rowIds = new LongArray(forest.getForest().size());
    for (LongIterator it : forest.getForest().getRows()) {
      rowIds.add(resolveRow(structureId, forest.getRow(it.value()), itemTypes));
    }
    return rowIds;
  }

  /**
   * Returns the local row for a backup row, creating it once and caching it in myResolvedRows, so
   * later calls with the same backup row id reuse the cached local row.
   */
  private long resolveRow(long structureId, StructureRow row, ExtensionService.StructureItemTypes itemTypes) {
    long rowId = row.getRowId();
    if (myResolvedRows.containsKey(rowId))
      return myResolvedRows.lget();

    ItemIdentity itemId = row.getItemId();
    StructureItemType<?> itemType = itemTypes.getItemType(itemId);
    // Owned item types can swap in a structure-specific item; if that throws, the problem is
    // logged and the original item is used.
    if (itemType instanceof StructureOwnedItemType) {
      try {
        ItemIdentity resolvedItemId = ((StructureOwnedItemType<?>) itemType).getOwnedItem(itemId, structureId, false);
        if (!resolvedItemId.equals(itemId)) {
          myChangedOwnedItems.put(itemId, resolvedItemId);
          itemId = resolvedItemId;
        }
      } catch (Exception | LinkageError e) {
        logger.warn("Error associating " + itemId + " with structure " + structureId, e);
      }
    }

    // The new row keeps the backup row's semantics but refers to the possibly replaced item.
    long newRowId = myRowManager.createRow(itemId, row.getSemantics());
    myResolvedRows.put(rowId, newRowId);
    return newRowId;
  }

  /**
   * Manual ids are turned off before the postponed structures are saved, so those get generated
   * ids. Each save failure is reported and the loop continues. ApplyStructure rules are rewritten
   * last because only now are all local structure ids known.
   */
  @Override
  public void afterStructuresRead() {
    try {
      myDatabaseProvider.disableManualIDsProcessing(StructureAO.class);
    }
    catch (Exception e) {
      throw new StorageSubsystemException(e);
    }
    for (Map.Entry<Long, FullStructureData> e : myPostponedStructures.entrySet()) {
      long receivedId = e.getKey();
      try {
        long structureId = saveStructure(receivedId, e.getValue());
        myLocalStructureIds.put(receivedId, structureId);
        myValidStructureVersions.put(structureId, e.getValue().version);
      }
      catch (StructureException e1) {
        String msg = "Failed to restore structure: " + e.getValue().bean;
        logger.warn(msg, e1);
        getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e1));
      }
    }

    // Replace placeholders with actual structure IDs in all ApplyStructure permission rules of the restored structures.
    if (!myStructuresWithApplyRules.isEmpty()) {
      migrateApplyStructurePermissions();
    }
  }

  /**
   * Runs with elevated rights via StructureAuth.sudo so every migrated structure can be read and
   * saved regardless of the caller's own permissions. Structures whose save failed have no local
   * id and are skipped.
   */
  private void migrateApplyStructurePermissions() {
    StructureAuth.sudo((SimpleCallable) () -> {
      for (LongIterator it : myStructuresWithApplyRules) {
        long receivedId = it.value();
        Long structureId = myLocalStructureIds.get(receivedId);
        if (structureId == null)
          continue;

        try {
          Structure structure = myStructureManager.getStructure(structureId, null);
          structure.setPermissions(structure.getPermissions().stream()
            .map(rule -> replaceApplyStructureRule(receivedId, rule))
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));
          structure.saveChanges();
        }
        catch (StructureException e) {
          String msg = "Failed to migrate permissions";
          logger.warn(msg, e);
          getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
        }
      }
      return null;
    });
  }

  /**
   * Maps the rule's backup structure id to a local id; if the referenced structure was not
   * migrated, the rule is dropped with a warning rather than kept pointing at an unrelated id.
   */
  private PermissionRule replaceApplyStructureRule(Long receivedId, PermissionRule rule) {
    if (rule instanceof PermissionRule.ApplyStructure) {
      Long originalId = ((PermissionRule.ApplyStructure) rule).getStructureId();
      Long replacedId = myLocalStructureIds.get(originalId);
      if (replacedId == null) {
        getErrorsContainer().reportStructureOtherProblem(receivedId,
            myI18nHelper.getText("s.admin.migrate.permissions.warning.apply-structure"));
        return null;
      }
      return new PermissionRule.ApplyStructure(replacedId);
    }

    return rule;
  }

  /**
   * Synchronizers whose owner cannot be resolved are skipped without a report (the warnings lambda
   * discards them); those whose structure was not migrated are skipped with a log message. Each
   * installed one is mapped so history entries can refer to it.
   */
  @Override
  public void processSynchronizers(List<BackupXMLReader.SyncInstanceBackupData> synchronizers) {
    for (BackupXMLReader.SyncInstanceBackupData backupData : synchronizers) {
      String ownerKey = myPermissionResolver.resolveUser(backupData.userReference, warnings -> {
      });
      if (ownerKey == null) {
        continue;
      }
      long receivedId = backupData.structureId;
      SyncInstanceData sync = convertSynchronizer(backupData, ownerKey);
      if (sync == null) {
        continue;
      }
      try {
        long syncId = mySyncManager.installSynchronizerOffline(sync.moduleKey, sync.parameters,
            sync.structureId, sync.ownerKey, sync.autosyncEnabled);
        myLocalSynchronizerIds.put(sync.instanceId, syncId);
      }
      catch (StructureSynchronizerException e) {
        String msg = "Failed to restore synchronizer: " + sync;
        logger.warn(msg, e);
        getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
      }
    }
  }

  @Override
  public void afterHistoriesRead() {
    // Runs after history is restored, so versions recorded in myValidStructureVersions can be
    // reconciled with the restored history.
    myStructureManager.fixForestVersionsAfterRestore(myValidStructureVersions);
  }

  @Nullable
  private SyncInstanceData convertSynchronizer(BackupXMLReader.SyncInstanceBackupData data, String ownerKey) {
    long structureId = data.structureId;
    Long newStructureId = myLocalStructureIds.get(structureId);
    if (newStructureId == null) {
      logger.warn("no resolved structure for synchronizer " + data.instanceId + " (structureId " + structureId + ")");
      return null;
    }
    return SyncInstanceData.createInstalled(data.instanceId, newStructureId, data.moduleKey, ownerKey, data.parameters,
        data.autosyncEnabled);
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
    // Users unknown here are skipped; structures that were not migrated are skipped per entry.
    for (Map.Entry<String, LongList> e : favorites.entrySet()) {
      if (!myPermissionResolver.userExists(e.getKey()))
        continue;
      ApplicationUser user = myUserManager.getUserByKey(e.getKey());
      for (LongIterator it : e.getValue()) {
        Long newStructureId = myLocalStructureIds.get(it.value());
        if (newStructureId == null) {
          logger.debug("problem setting favorite status: structureId " + it.value() +
              " not found in the resolution map");
          continue;
        }
        myFavoriteManager.setFavorite(newStructureId, user, true);
      }
    }
  }

  @Override
  public void processNotes(List<Note> notes) {
    // Each note's permission scheme is rewritten first, so the comparison in mergeOrCreateNote
    // sees the final scheme; the old-to-new mapping is recorded even when both ids are equal.
    notes.stream()
        .map(this::replaceNotePermissionScheme)
        .forEach(note -> {
          String newId = mergeOrCreateNote(note);
          myLocalNoteIds.put(note.getId(), newId);
        });
  }

  /**
   * A new Note is built only when the scheme spec actually changes; otherwise the same instance is
   * returned.
   */
  private Note replaceNotePermissionScheme(Note note) {
    String newSchemeSpec = determineNewPermissionScheme(note);
    if (Objects.equals(note.getPermissionSchemeSpec(), newSchemeSpec)) {
      return note;
    }
    return new Note(note.getId(), note.getName(), newSchemeSpec, note.getCreated(), note.isArchived());
  }

  @NotNull
  private String determineNewPermissionScheme(Note note) {
    String existingSchemeSpec = note.getPermissionSchemeSpec();
    StructureBasedPermissionScheme scheme = StructureBasedPermissionScheme.decodeScheme(existingSchemeSpec, myStructureManager, myI18nHelper);
    if (scheme == null) {
      return existingSchemeSpec;
    }
    Long newStructureId = myLocalStructureIds.get(scheme.getStructureId());
    if (newStructureId == null) {
      Note noteFromDb = myNoteManagerInternals.getNote(note.getId());
      if (note.equals(noteFromDb)) {
        return existingSchemeSpec;
      }
      else {
        return BasicPermissionScheme.none().writeSpec();
      }
    }
    return StructureBasedPermissionScheme.encodeScheme(newStructureId);
  }

  /**
   * An equal note under the same id is reused; any difference creates a new note with a fresh id,
   * copying only name, scheme and archived flag.
   */
  private String mergeOrCreateNote(@NotNull Note note) {
    Note existingNote = myNoteManagerInternals.getNote(note.getId());
    if (note.equals(existingNote)) {
      return note.getId();
    }
    return myNoteManagerInternals.createNote(note.getName(), note.getPermissionSchemeSpec(), note.isArchived()).getId();
  }

  @Override
  public void processGenericItemHistory(List<GenericItemHistoryRecord> records, Set<Long> affectedStructures) {
    Set<ItemIdentity> itemIds = records.stream().map(GenericItemHistoryRecord::getItemId)
        .collect(Collectors.toSet());
    // Existing records for the same items are removed first, so the backup history replaces theirs
    // rather than merging into it.
    myGenericItemHistoryManager.removeRecordsForItems(itemIds);
    myGenericItemHistoryManager.addRecords(records);
  }

  @Override
  public GenericItem getResolvedGenericItem(long structureId, ItemIdentity itemId, String name,
      String description, Map<String, Object> params) throws StructureException {
    // Delegates to the field resolver together with the reader, so it can consult backup data.
    return myStructureFieldResolver.resolveGenericItem(myMigrateReader, structureId, itemId, name,
        description, params);
  }

  @Override
  public void resolveGenericItemFields() {
    // Only groups whose structure was migrated are processed, each with the local structure id.
    structureItemsPendingResolution.entrySet().stream()
        .filter(structureItems -> myLocalStructureIds.containsKey(structureItems.getKey()))
        .forEach(structureItems -> myStructureFieldResolver.resolveGenericItemFields(myMigrateReader,
            myLocalStructureIds.get(structureItems.getKey()), structureItems.getValue()));
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    // Entries that cannot be converted return null and are skipped.
    for (BackupXMLReader.ItemHistoryEntry entry : entries) {
      HistoryEntry convertedEntry = convertHistoryEntry(entry);
      if (convertedEntry != null)
        myHistoryRecorder.restoreEntry(convertedEntry);
    }
  }

  private HistoryEntry convertHistoryEntry(BackupXMLReader.ItemHistoryEntry entry) {
    // Structure id 0 or an unmigrated structure drops the entry.
    Long newStructureId = entry.structureId == 0 ? null : myLocalStructureIds.get(entry.structureId);
    if (newStructureId == null)
      return null;

    // 0 means no synchronizer and stays 0; any other id goes through myLocalSynchronizerIds.
    long newSynchronizerId = entry.synchronizer == 0 ? 0 : StructureUtil.nnl(myLocalSynchronizerIds.get(entry.synchronizer));
    List<HistoryEntry.Change> changes = new ArrayList<>(entry.changes.size());
    for (BackupXMLReader.ItemHistoryChange change : entry.changes) {
      // Row ids go through the same myResolvedRows map as the structure forests, so history refers
      // to the same local rows; rows that appear only in history are created here.
      changes.add(new HistoryEntry.Change(change.operation,
        resolveRows(newStructureId, change.forest),
        resolveRowList(newStructureId, change.pathFrom),
        resolveRowList(newStructureId, change.afterFrom),
        resolveRowList(newStructureId, change.pathTo),
        resolveRowList(newStructureId, change.afterTo),
        change.direction,
        resolveRowList(newStructureId, change.originalRows)));
    }
    return new HistoryEntry(newStructureId, entry.version, entry.prevVersion, entry.timestamp, entry.userKey,
        newSynchronizerId, changes);
  }

  @Override
  @Nullable
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isIssue(itemId)) {
      return resolveIssue(itemData);
    }
    if (CoreIdentities.isGenerator(itemId)) {
      return createGenerator(itemData);
    }
    if (CoreIdentities.isEffector(itemId)) {
      return createEffector(itemData);
    }
    if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId()) {
      return createFolder(itemData);
    }
    if (CoreIdentities.isProject(itemId)) {
      return resolveProject(itemData);
    }
    if (CoreIdentities.isComponent(itemId)) {
      return resolveComponent(itemData);
    }
    if (CoreIdentities.isVersion(itemId)) {
      return resolveVersion(itemData);
    }
    if (isGenericItem(itemData)) {
      return createGenericItem(itemId, itemData);
    }
    return itemId;
  }

  /**
   * Issues are matched by key only; no issue with that key, or no key in the data, gives null.
   */
  private ItemIdentity resolveIssue(Map<String, String> itemData) {
    // resolve by issue key
    String issueKey = itemData.get("key");
    if (issueKey != null) {
      Issue issue = myIssueManager.getIssueObject(issueKey);
      if (issue != null) {
        Long issueId = issue.getId();
        if (issueId != null) {
          return CoreIdentities.issue(issueId);
        }
      }
    }

    return null;
  }

  /**
   * A missing moduleKey gives null. Parameters may be null when the backup holds no JSON. A
   * creation failure is reported and also gives null.
   */
  private ItemIdentity createGenerator(Map<String, String> itemData) {
    String moduleKey = itemData.get("moduleKey");
    if (moduleKey == null) {
      return null;
    }

    Map<String, Object> parameters = readJson(itemData.get("parameters"));
    try {
      long genId = myGeneratorManager.createGenerator(moduleKey, parameters, null);
      return CoreIdentities.generator(genId);
    }
    catch (StructureException e) {
      String msg = "Failed to create generator";
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  private ItemIdentity createEffector(Map<String, String> itemData) {
    String moduleKey = itemData.get("moduleKey");
    if (moduleKey == null) {
      return null;
    }
    Map<String, Object> parameters = readJson(itemData.get("parameters"));
    try {
      long effId = myEffectorManager.createEffectorInstance(moduleKey, parameters, null);
      return CoreIdentities.effector(effId);
    }
    catch (StructureException e) {
      String msg = "Failed to create effector";
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  /**
   * Only the folder name is carried over; each call creates a new folder even if one with that
   * name exists.
   */
  private ItemIdentity createFolder(Map<String, String> itemData) {
    String name = itemData.get("name");
    if (name == null) {
      return null;
    }
    try {
      long folderId = myFolderManager.createFolder(Folder.named(name).build());
      return ItemIdentity.longId("com.almworks.jira.structure:type-folder", folderId);
    }
    catch (StructureException e) {
      String msg = "Failed to create folder";
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  private ItemIdentity resolveProject(Map<String, String> itemData) {
    // Projects are matched by key through the base class lookup; an unknown key gives null.
    Long projectId = myProjectIdByKey.la(itemData.get("key"));
    if (projectId != null) {
      return CoreIdentities.project(projectId);
    }
    return null;
  }

  /**
   * Components are found by project key plus component name; any missing piece gives null.
   */
  private ItemIdentity resolveComponent(Map<String, String> itemData) {
    Long projectId = myProjectIdByKey.la(itemData.get("projectKey"));
    if (projectId != null) {
      String name = itemData.get("name");
      if (name != null) {
        ProjectComponent component = myComponentManager.findByComponentName(projectId, name);
        if (component != null && component.getId() != null) {
          return CoreIdentities.component(component.getId());
        }
      }
    }
    return null;
  }

  /**
   * Versions are found the same way as components: project key, then version name within that
   * project.
   */
  private ItemIdentity resolveVersion(Map<String, String> itemData) {
    Long projectId = myProjectIdByKey.la(itemData.get("projectKey"));
    if (projectId != null) {
      String name = itemData.get("name");
      if (name != null) {
        Version version = myVersionManager.getVersion(projectId, name);
        if (version != null && version.getId() != null) {
          return CoreIdentities.version(version.getId());
        }
      }
    }
    return null;
  }

  @Nullable
  private ItemIdentity createGenericItem(ItemIdentity itemId, Map<String, String> itemData) {
    String name = itemData.get("name");
    if (name == null) {
      return null;
    }

    Map<String, Object> parameters = readJson(itemData.get("parameters"));
    Long structureId = Long.valueOf(itemData.get("structureId"));

    GenericItem item = GenericItem.named(name)
        .setDescription(itemData.get("description"))
        .setParameters(parameters)
        .build();

    try {
      ItemIdentity newItemId = myGenericItemManager.createItem(itemId.getItemType(), item);
      structureItemsPendingResolution.computeIfAbsent(structureId, k -> new HashSet<>()).add(newItemId);
      return newItemId;
    }
    catch (StructureException e) {
      String msg = "Failed to create item " + itemId.getItemType();
      logger.warn(msg, e);
      getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      return null;
    }
  }

  private boolean isGenericItem(Map<String, String> itemData) {
    return "true".equals(itemData.get("isGenericItem"));
  }

  @Override
  public boolean keepUnresolvedItems() {
    // Returns false for keepUnresolvedItems, which tells the reader to treat items resolved to
    // null as invalid rather than keeping the backup identity.
    return false;
  }

  @Override
  public void processSavedColumns(List<BackupXMLReader.SavedColumnData> savedColumns) {
    SavedColumnContext context = SimpleSavedColumnContext.SUDO_CONTEXT;
    for (BackupXMLReader.SavedColumnData data : savedColumns) {
      SavedColumnSource columnSource = mySavedColumnManager.getColumnSource(data.sourceId);
      if (!(columnSource instanceof BackupAvailableColumnSource)) {
        continue;
      }
      BackupAvailableColumnSource bacs = (BackupAvailableColumnSource) columnSource;
      SavedColumn column = bacs.getColumn(data.id, context);
      if (!data.inputParameters.equalsTo(column) ||
          !Objects.equals(bacs.getAdditionalBackupData(data.id, context), data.additionalData)) {
        try {
          column = bacs.createFromBackup(data.inputParameters, data.additionalData, context);
        }
        catch (StructureException e) {
          String msg = "Failed to migrate saved column " + data.inputParameters;
          logger.warn(msg, e);
          getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
          continue;
        }
      }
      myLocalSavedColumnIds.put(new DecomposedColumnId(data.sourceId, data.id, false),
          new DecomposedColumnId(data.sourceId, column.getId(), false));
    }
  }

  /**
   * Runs under sudo. Builders that are missing or invalid are skipped. Column parameters are
   * rewritten to local saved column and note ids before the view is compared or created.
   */
  @Override
  public void processViews(List<BackupXMLReader.ViewData> views) {
    if (views == null || views.isEmpty()) {
      return;
    }

    StructureAuth.sudo((SimpleCallable) () -> {
      for (BackupXMLReader.ViewData viewData : views) {
        if (viewData.builder == null || !viewData.builder.isValid()) {
          continue;
        }
        viewData.builder.getSpecification().getColumns().forEach(column -> {
          replaceSavedColumn(column);
          replaceNote(column);
        });
        updateOrCreateView(viewData.builder, viewData.owner, viewData.permissions);
      }
      return null;
    });
  }

  /**
   * Bundled columns are left alone. The lookup uses modified=false because keys were stored that
   * way, and the column's own modified flag is then put back on the new id.
   */
  private void replaceSavedColumn(ViewSpecification.Column.Builder column) {
    Map<String, Object> parameters = column.getParameters();
    DecomposedColumnId oldId = DecomposedColumnId.extractColumnId(parameters);
    if (oldId == null || "bundled".equals(oldId.getSourceId())) {
      return;
    }
    DecomposedColumnId newId = myLocalSavedColumnIds.get(oldId.modified(false));
    if (newId != null) {
      newId = newId.modified(oldId.isModified());
    }
    column.setParameters(DecomposedColumnId.extendWithColumnId(newId, parameters));
  }

  /**
   * Only "notes" columns carrying a "note" parameter are touched, and only when the note id
   * actually changed.
   */
  private void replaceNote(ViewSpecification.Column.Builder column) {
    if (!"notes".equals(column.getKey())) {
      return;
    }

    Map<String, Object> parameters = column.getParameters();
    if (parameters == null || !parameters.containsKey("note")) {
      return;
    }

    String oldNoteId = String.valueOf(parameters.get("note"));
    String newNoteId = myLocalNoteIds.get(oldNoteId);
    if (newNoteId != null && !oldNoteId.equals(newNoteId)) {
      parameters.put("note", newNoteId);
      column.setParameters(parameters);
    }
  }

  /**
   * If a view with the backup id exists here with an identical specification, it is reused under
   * the same id. Otherwise a new view is created with a generated id, owner and permissions
   * resolved, and the caller is used as owner when none resolves. A lookup failure is treated as
   * no existing view.
   */
  private void updateOrCreateView(@NotNull StructureViewBean.Builder viewBuilder,
      @Nullable BackupXMLReader.UserReference ownerRef, @Nullable List<BackupXMLReader.EntityPermission> permissions) {
    Long oldViewId = viewBuilder.getId();

    StructureView view = null;
    try {
      view = myViewManager.getView(oldViewId, PermissionLevel.NONE);
    }
    catch (StructureException ignored) {
    }

    if (view != null && view.getSpecification().equals(viewBuilder.getSpecification().build())) {
      myLocalViewIds.put(oldViewId, oldViewId);
    }
    else {
      try {
        viewBuilder.setId(null); /*Set null for it to be assigned by AO*/
        PermissionResolver.ResolvedOwner ro = myPermissionResolver.resolveOrCheckOwner(ownerRef, viewBuilder.getOwner());
        viewBuilder.setOwner(ro.owner != null ? ro.owner : new PermissionSubject.JiraUser(myCaller));
        PermissionResolver.ResolvedPermissions rp = myPermissionResolver.resolveOrCheckPermissions(permissions, viewBuilder.getPermissions(), null);
        viewBuilder.setPermissions(rp.permissions);
        StructureView newView = myViewManager.createView().update(viewBuilder).saveChanges();

        myLocalViewIds.put(oldViewId, newView.getId());

        if (ro.owner == null || !ro.warnings.isEmpty()) {
          getErrorsContainer().reportProblem(myI18nHelper.getText("s.admin.migrate.view.owner.warning", newView.getId(),
              viewBuilder.getName(), myCaller.getName(), ro.warnings));
        }

        if (!rp.warnings.isEmpty()) {
          getErrorsContainer().reportProblem(myI18nHelper.getText("s.admin.restore.view.permissions.warning",
              newView.getId(), viewBuilder.getName(), rp.warnings));
        }
      }
      catch (StructureException | StorageSubsystemException e) {
        String msg = "Failed to migrate view " + viewBuilder;
        logger.warn(msg, e);
        getErrorsContainer().reportProblem(BackupUtil.errorMessage(msg, e));
      }
    }
  }

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    for (Map.Entry<Long, ViewSettings.Builder> entry : viewSettings.entrySet()) {
      // Settings for structures that were not migrated, or with no surviving associated views, are
      // skipped.
      Long receivedId = entry.getKey();
      Long structureId = myLocalStructureIds.get(receivedId);
      if (structureId == null) {
        continue;
      }
      ViewSettings settings = convertViewSettings(entry.getValue());
      if (settings == null) {
        continue;
      }
      try {
        myViewManager.setViewSettings(structureId, settings);
      }
      catch (StructureException e) {
        String msg = "Failed to migrate view settings " + settings;
        logger.warn(msg);
        getErrorsContainer().reportStructureOtherProblem(receivedId, BackupUtil.errorMessage(msg, e));
      }
    }
  }

  /**
   * Keeps only associations whose view was migrated, rewriting each to the local view id; the
   * builder is changed in place. Returns null when nothing remains, so empty settings are never
   * applied.
   */
  private ViewSettings convertViewSettings(ViewSettings.Builder builder) {
    if (builder == null)
      return null;
    List<ViewSettings.AssociatedView.Builder> list = builder.getViews();
    if (list == null)
      return null;
    List<ViewSettings.AssociatedView.Builder> newList = new ArrayList<>(list.size());
    for (ViewSettings.AssociatedView.Builder viewBuilder : list) {
      Long localViewId = myLocalViewIds.get(viewBuilder.getViewId());
      if (localViewId != null) {
        viewBuilder.setViewId(localViewId);
        newList.add(viewBuilder);
      }
    }
    if (newList.isEmpty())
      return null;
    builder.setViews(newList);
    return builder.build();
  }

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {
  }

  @Override
  public void beforeHistoriesRead() {
  }

  /**
   * Errors live in the reader, so this requires setParams to have run.
   */
  private ErrorsContainerImpl getErrorsContainer() {
    return myMigrateReader.getErrorsContainer();
  }

  @NotNull
  public Map<Long, String> getStructureNames() {
    return toLocalMap(myMigrateReader.getStructureNames());
  }

  /**
   * Re-keys by local structure id; keys without a mapping are kept as they are. Example: {5: "A",
   * 9: "B"} with 5 mapped to 12 gives {12: "A", 9: "B"}.
   */
  private <T> Map<Long, T> toLocalMap(Map<Long, T> originalMap) {
    Map<Long, T> r = new HashMap<>();
    for (Map.Entry<Long, T> e : originalMap.entrySet()) {
      Long newId = StructureUtil.nn(myLocalStructureIds.get(e.getKey()), StructureUtil.nnl(e.getKey()));
      r.put(newId, e.getValue());
    }
    return r;
  }

  /**
   * Builds a fresh container: maps keyed by structure id are re-keyed to local ids, while message
   * maps and other problems are copied unchanged.
   */
  @NotNull
  public ErrorsContainerImpl getMigrateErrors() {
    ErrorsContainerImpl errors = getErrorsContainer();
    ErrorsContainerImpl result = new ErrorsContainerImpl();
    result.getInvalidIssueMessages().putAll(errors.getInvalidIssueMessages());
    result.getInvalidItemMessages().putAll(errors.getInvalidItemMessages());
    result.getInvalidStructureItems().putAll(toLocalMap(errors.getInvalidStructureItems()));
    result.getInvalidHistoryItems().putAll(toLocalMap(errors.getInvalidHistoryItems()));
    result.getInvalidSynchronizerMessages().putAll(errors.getInvalidSynchronizerMessages());
    result.getInvalidStructureSynchronizers().putAll(toLocalMap(errors.getInvalidStructureSynchronizers()));
    result.getStructureOtherProblems().putAll(toLocalMap(errors.getStructureOtherProblems()));
    result.getStructureFieldResolutionProblems().putAll(toLocalMap(errors.getStructureFieldResolutionProblems()));
    result.getOtherProblems().addAll(errors.getOtherProblems());
    return result;
  }

  /**
   * Same re-keying as the Map variant for primitive-keyed maps; unmapped ids stay unchanged.
   */
  private <T> LongObjHppcOpenHashMap<T> toLocalMap(LongObjHppcOpenHashMap<T> originalMap) {
    LongObjHppcOpenHashMap<T> r = LongObjHppcOpenHashMap.createForAdd(originalMap.size());
    for (LongObjIterator<T> it : originalMap) {
      Long newId = StructureUtil.nn(myLocalStructureIds.get(it.left()), it.left());
      r.put(newId, it.right());
    }
    return r;
  }

  @NotNull
  public Map<Long, Long> getChangedPerspectiveIds() {
    return myChangedPerspectiveIds;
  }

  /**
   * Null JSON gives null parameters instead of failing.
   */
  private Map<String, Object> readJson(@Nullable String json) {
    return json != null ? StructureUtil.fromJson(json, myObjectMapper) : null;
  }

  /**
   * Everything saveStructure needs, kept so a postponed structure can be saved later with its
   * forest, version and adjustments.
   */
  private static class FullStructureData {
    @NotNull public final StructureBean bean;
    @NotNull public final ItemForest forest;
    public final int version;
    @Nullable public final ManualAdjustments manualAdjustments;

    public FullStructureData(@NotNull StructureBean bean, @NotNull ItemForest forest, int version,
        @Nullable ManualAdjustments manualAdjustments)
    {
      this.bean = bean;
      this.forest = forest;
      this.version = version;
      this.manualAdjustments = manualAdjustments;
    }
  }

  /**
   * Map adjustments to the target Structure using items loaded from the backup.
   */
  private class AdjustmentMapper {

    public List<Adjustment> map(List<Adjustment> adjustments) {
      return adjustments.stream().map(this::map).collect(Collectors.toList());
    }

    /**
     * Adds and moves are the only supported kinds; anything else throws, which saveStructure
     * catches and reports.
     */
    private Adjustment map(Adjustment adjustment) {
      if (adjustment instanceof Adjustment.Add)
        return mapAdd((Adjustment.Add) adjustment);
      else if (adjustment instanceof Adjustment.Move)
        return mapMove((Adjustment.Move) adjustment);
      else
        throw new IllegalArgumentException("Unknown adjustment: " + adjustment);
    }

    /** May return null if the fragment contains only missing rows */
    private Adjustment mapAdd(Adjustment.Add add) {
      ItemForest fragment = filterFragment(add.getFragment());
      if (fragment == null)
        return null;
      // Unlike a move, an add keeps a missing under, after or before anchor as Missing instead of
      // dropping the adjustment.
      return new Adjustment.Add(fragment,
          mapRowIdentity(add.getUnder()),
          mapRowIdentity(add.getAfter()),
          mapRowIdentity(add.getBefore()));
    }

    /** May return null if the moved row is missing */
    private Adjustment mapMove(Adjustment.Move move) {
      RowIdentity moved = mapRowIdentity(move.getMoved());
      RowIdentity under = mapRowIdentity(move.getUnder());
      if (moved instanceof RowIdentity.Missing || under instanceof RowIdentity.Missing)
        return null;
      return new Adjustment.Move(moved, under,
          mapRowIdentity(move.getAfter()),
          mapRowIdentity(move.getBefore()));
    }

    /** May return null if the fragment consists only of missing rows */
    private ItemForest filterFragment(ItemForest fragment) {
      // filterSoft returns the same forest instance when nothing was removed, so the identity
      // check skips rebuilding the item forest.
      Forest filtered = fragment.getForest().filterSoft(
          La.adapt(rowId -> !"com.almworks.jira.structure:type-missing".equals(fragment.getRow(rowId).getItemId().getItemType())));
      if (filtered == fragment.getForest())
        return fragment;
      if (filtered.isEmpty())
        return null;
      return ImmutableItemForest.rearrangeItemForest(fragment, filtered);
    }

    /**
     * Zero and Missing pass through. A simple row id is translated and becomes MISSING if the
     * result is not found. In an item path, an untranslatable row id or a missing-type item turns
     * the whole path into MISSING.
     */
    private RowIdentity mapRowIdentity(RowIdentity rowIdentity) {
      if (rowIdentity instanceof RowIdentity.Zero || rowIdentity instanceof RowIdentity.Missing)
        return rowIdentity;
      else if (rowIdentity instanceof RowIdentity.Simple) {
        long rowId = mapRowId(((RowIdentity.Simple) rowIdentity).getRowId());
        return RowIdentity.isFound(rowId) ? new RowIdentity.Simple(rowId) : RowIdentity.MISSING;
      }
      else if (rowIdentity instanceof ItemPath) {
        ItemPath itemPath = (ItemPath) rowIdentity;
        List<ItemPath.RowSpec> specs = itemPath.getPath().stream().map(spec -> {
          if (spec instanceof ItemPath.RowIdSpec) {
            long mappedRowId = mapRowId(((ItemPath.RowIdSpec) spec).getRowId());
            return RowIdentity.isFound(mappedRowId) ? new ItemPath.RowIdSpec(mappedRowId) : null;
          }
          else if (spec instanceof ItemPath.ItemIdSpec) {
            ItemIdentity itemId = ((ItemPath.ItemIdSpec) spec).getItemId();
            return "com.almworks.jira.structure:type-missing".equals(itemId.getItemType()) ? null : spec;
          }
          else
            throw new IllegalArgumentException("Unsupported row identity: " + rowIdentity);
        }).collect(Collectors.toList());
        return specs.stream().anyMatch(Objects::isNull) ? RowIdentity.MISSING : new ItemPath(specs);
      }
      else
        throw new IllegalArgumentException("Unsupported row identity: " + rowIdentity);
    }

    /**
     * Row ids not created during this migration are kept as they are; lget must follow containsKey
     * directly.
     */
    private long mapRowId(long rowId) {
      return myResolvedRows.containsKey(rowId) ? myResolvedRows.lget() : rowId;
    }

  }
}
