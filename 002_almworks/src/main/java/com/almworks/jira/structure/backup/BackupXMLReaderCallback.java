package com.almworks.jira.structure.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.backup.BackupReader;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.perspective.PerspectiveBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives the parts of a backup as {@link BackupXMLReader} parses them, between beforeRead and
 * afterRead: a restore writes them into this instance, a migration adds them to it.
 */
public interface BackupXMLReaderCallback {
  /**
   * Called once, before any section is delivered.
   */
  void beforeRead();

  /**
   * Called once, after every section has been delivered.
   */
  void afterRead();

  void processProperties(Map<String, String> properties);

  /**
   * Opens the structures section; processStructure follows for each structure in it.
   */
  void beforeStructuresRead();

  /** @return whether the structure was taken; a structure not taken loses its synchronizers and history */
  boolean processStructure(BackupXMLReader.StructureData data, Set<String> projectKeys);

  /** Called once every structure has been delivered, before the sections that refer to structures. */
  void afterStructuresRead();

  void processSynchronizers(List<BackupXMLReader.SyncInstanceBackupData> synchronizers);

  /**
   * Opens the history section; processHistoryEntries follows per structure, then
   * afterHistoriesRead.
   */
  void beforeHistoriesRead();

  /**
   * All entries given in one call belong to the structure with this id.
   */
  void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries);

  void afterHistoriesRead();

  void processFavorites(Map<String, LongList> favorites);

  void processViews(List<BackupXMLReader.ViewData> views);

  void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings);

  void processPerspectives(List<PerspectiveBean> perspectives);

  void processStructureProperties(List<BackupXMLReader.StructurePropertyBean> properties);

  void processStructureItemProperties(List<BackupXMLReader.StructureItemPropertyBean> itemProperties);

  void processConfiguration(BackupXMLReader.ConfigurationBean configuration);

  void processAttributeSensitivitySettings(int mode, Set<RestAttributeSpec> restAttributeSpecs);

  void processDarkFeatures(Map<String, String> properties);

  void processExtensionData(StructureBackupProvider provider, BackupReader reader, Map<ItemIdentity, ItemIdentity> resolvedItems);

  void processNotes(List<Note> notes);

  void processGenericItemHistory(List<GenericItemHistoryRecord> records, Set<Long> affectedStructures);

  void processSavedColumns(List<BackupXMLReader.SavedColumnData> savedColumns);

  /** The item of this instance that a backed-up item stands for, or null when there is none. */
  ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData);

  /** Whether rows of items that do not resolve are kept with their backed-up item. */
  boolean keepUnresolvedItems();

  /** Resolves the fields of the generic items read so far (after the structures). */
  void resolveGenericItemFields();

  /**
   * Throws StructureException when the generic item cannot be had here.
   */
  GenericItem getResolvedGenericItem(long structureId, ItemIdentity itemId, String name, String description,
    Map<String, Object> params) throws StructureException;
}
