/*
 * Builds a read-only preview of a backup file by serving as the callback target of the
 * BackupXMLReader3x that setFile creates. setFile must run before checkBackupFile or readAndCheck,
 * because both call the reader it stores. During the read, the reader calls processStructure,
 * processSynchronizers, processHistoryEntries, processConfiguration and processExtensionData.
 * These fill the per-structure previews, the configuration preview, the extension keys and the
 * synchronizer-owner flag, which the getters return afterwards. The remaining callbacks shown have
 * empty bodies, and getResolvedGenericItem returns null.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.structure.StructureBean;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a backup file for a migration without restoring anything: one preview a structure (owner, permissions and
 * projects resolved here as the migration resolves them), the backup's configuration, the extensions that have
 * data in it, and whether the synchronizers' owners are users here.
 */
public class MigratePreviewOperation extends AbstractMigrateOperation {
  private static final Logger logger = LoggerFactory.getLogger(MigratePreviewOperation.class);

  private final ItemResolver myItemResolver;
  private final ExtensionService myExtensionService;

  /**
   * Keyed by structure id in read order. A structure whose id repeats replaces the earlier
   * preview, and structures without an id all share key 0.
   */
  private final Map<Long, MigratePreview> myPreviews = new LinkedHashMap<>();
  /**
   * Holds the app keys under which providers with data in the backup are registered, so each key
   * appears once however often its provider is called.
   */
  private final Set<String> myExtensionKeys = new HashSet<>();
  private ConfigurationMigratePreview myConfigurationMigratePreview;
  private BackupXMLReader3x myReader;
  /**
   * Starts true, so a backup with no synchronizers reports resolved owners. Once it turns false,
   * nothing sets it back to true.
   */
  private boolean mySynchronizerOwnersResolved = true;

  public MigratePreviewOperation(I18nHelper i18nHelper, ItemResolver itemResolver, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, ExtensionService extensionService)
  {
    super(i18nHelper, itemResolver, projectManager, projectRoleManager);
    myItemResolver = itemResolver;
    myExtensionService = extensionService;
  }

  public MigratePreviewOperation setFile(File file) {
    // Passes this operation as the callback target. The four setters below enable reading the
    // permissions, synchronizers, histories and configuration that the preview reports on.
    myReader = new BackupXMLReader3x(file, this, logger, myItemResolver, myExtensionService);
    myReader.setReadPermissions(true);
    myReader.setReadSynchronizers(true);
    myReader.setReadHistories(true);
    myReader.setReadConfiguration(true);
    return this;
  }

  public void checkBackupFile() throws IOException {
    // myReader is null until setFile runs, so calling this first throws a NullPointerException.
    myReader.checkBackupFile();
  }

  /** Reads the whole file once; the previews, configuration and extension keys are then ready. */
  public void readAndCheck() throws IOException {
    myReader.read();
  }

  public List<MigratePreview> getPreviews(Collator collator) {
    // Sorts a copy, so the insertion order of myPreviews is unchanged and callers may modify the
    // returned list.
    List<MigratePreview> result = new ArrayList<>(myPreviews.values());
    result.sort(MigratePreview.getComparator(collator));
    return result;
  }

  @Nullable
  public ConfigurationMigratePreview getConfigurationMigratePreview() {
    return myConfigurationMigratePreview;
  }

  public Set<String> getExtensionKeys() {
    return myExtensionKeys;
  }

  public boolean isSynchronizerOwnersResolved() {
    return mySynchronizerOwnersResolved;
  }

  @Override
  public boolean processStructure(BackupXMLReader.StructureData data, Set<String> projectKeys) {
    StructureBean bean = data.structureBean;
    MigratePreview preview = new MigratePreview();
    // A null id becomes 0, which is the key used in myPreviews.
    long id = bean.getId() == null ? 0L : bean.getId();
    preview.setId(id);
    preview.setName(bean.getName());
    preview.setDescription(bean.getDescription());
    preview.setArchived(bean.isArchived());
    // The owner counts as resolved only when resolution produced no warnings. A Jira user is shown
    // by user key, and any other subject by its toString.
    PermissionResolver.ResolvedOwner owner = myPermissionResolver.resolveOrCheckOwner(data.owner, bean.getOwner());
    if (owner.owner != null) {
      String ownerKey = owner.owner instanceof PermissionSubject.JiraUser ? ((PermissionSubject.JiraUser) owner.owner).getUserKey() : owner.owner.toString();
      preview.setOwner(ownerKey, owner.warnings.isEmpty());
    } else if (data.owner != null) {
      preview.setOwner(data.owner.name != null ? data.owner.name : data.owner.key, false);
    }
    PermissionResolver.ResolvedPermissions permissions =
      myPermissionResolver.resolveOrCheckPermissions(data.permissions, bean.getPermissions(), structureId -> true);
    // Permissions are marked resolved only when resolving them produced no warnings.
    preview.setPermissionsResolved(permissions.warnings.isEmpty());
    // The item count is the size of the structure's forest as read from the backup.
    preview.setItemCount(data.forest.getForest().size());
    preview.setProjectKeys(projectKeys);
    myPreviews.put(id, preview);
    return true;
  }

  @Override
  public void processSynchronizers(List<BackupXMLReader.SyncInstanceBackupData> synchronizers) {
    for (BackupXMLReader.SyncInstanceBackupData sync : synchronizers) {
      // A synchronizer whose structure has no preview is not marked anywhere, but its owner is
      // still checked below.
      MigratePreview preview = myPreviews.get(sync.structureId);
      if (preview != null) {
        preview.setHasSynchronizers();
      }
      // The flag check comes first, so after one unresolved owner the remaining synchronizers skip
      // the owner lookup.
      if (mySynchronizerOwnersResolved && myPermissionResolver.resolveOrCheckOwner(sync.userReference, null).owner == null) {
        mySynchronizerOwnersResolved = false;
      }
    }
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    MigratePreview preview = myPreviews.get(structureId);
    // An empty entry list leaves the preview without history, as does a structure id that has no
    // preview.
    if (preview != null && !entries.isEmpty()) {
      preview.setHasHistory();
    }
  }

  @Override
  public void processConfiguration(BackupXMLReader.ConfigurationBean configuration) {
    // A null configuration leaves the field as it was, which is null if no configuration arrived
    // earlier.
    if (configuration != null) {
      myConfigurationMigratePreview = new ConfigurationMigratePreview(configuration);
    }
  }

  /** The extension's data is not read: the reader passes over what is left of it. */
  @Override
  public void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems) {
    // Finds the provider's keys by reference equality. A provider registered under several app
    // keys adds every one of them.
    myExtensionService.getStructureBackupProviders().getProvidersByApp().forEach((key, p) -> {
      if (p == provider) myExtensionKeys.add(key);
    });
  }

  @Nullable
  @Override
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    // Returns the identity unchanged, so every item read is treated as resolved.
    return itemId;
  }

  @Override
  public boolean keepUnresolvedItems() {
    return false;
  }

  @Override
  public void beforeRead() {}

  @Override
  public void afterRead() {}

  @Override
  public void processProperties(Map<String, String> properties) {}

  @Override
  public void beforeStructuresRead() {}

  @Override
  public void afterStructuresRead() {}

  @Override
  public void beforeHistoriesRead() {}

  @Override
  public void afterHistoriesRead() {}

  @Override
  public void processFavorites(Map<String, LongList> favorites) {}

  @Override
  public void processViews(List<BackupXMLReader.ViewData> views) {}

  @Override
  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {}

  @Override
  public void processPerspectives(List<PerspectiveBean> perspectives) {}

  @Override
  public void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> properties) {}

  @Override
  public void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties) {}

  @Override
  public void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> restAttributeSpecs) {}

  @Override
  public void processDarkFeatures(Map<String, String> properties) {}

  @Override
  public void processNotes(List<Note> notes) {}

  @Override
  public void processGenericItemHistory(List<GenericItemHistoryRecord> records, Set<Long> affectedStructures) {}

  @Override
  public void processSavedColumns(List<BackupXMLReader.SavedColumnData> savedColumns) {}

  @Override
  public void resolveGenericItemFields() {}

  @Override
  public GenericItem getResolvedGenericItem(long structureId, ItemIdentity itemId, String name, String description,
    Map<String, Object> params) {
    // Returns null for every structure and item.
    return null;
  }
}
