/*
 * Deprecated receiver for backup reading that declares every callback of BackupXMLReaderCallback2x
 * with matching signatures, though it does not extend that interface. It adds the following: a
 * properties overload with an extras map, a processStructure overload taking full 2.x backend
 * structure data, a beforeStructuresRead hook, and a flat processHistoryEntries for 2.x history.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.structure2x.StructureBackend;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public interface OldBackupXMLReaderCallback {
  void beforeRead();

  void afterRead();

  /**
   * An implementation must provide both processProperties overloads, because the interface does
   * not say which one a reader calls.
   */
  void processProperties(Map<String, String> properties, Map<String, String> extras);

  void processProperties(Map<String, String> properties);

  @Deprecated
  void processStructure(StructureBackend.FullStructureData structure, Set<String> warnings);

  boolean processStructure(StructureBean structureBean, Forest forest, int jiraProjectId, Set<String> warnings);

  /**
   * The opening counterpart to afterStructuresRead; BackupXMLReaderCallback2x has no such hook.
   */
  void beforeStructuresRead();

  void afterStructuresRead();

  void processSynchronizers(List<SynchronizerDefinition> synchronizers);

  void processFavorites(Map<String, LongList> favorites);

  /**
   * 2.x history arrives as one flat list, whereas processHistoryEntries2G is called per structure
   * ID.
   */
  void processHistoryEntries(List<Structure2xHistoryEntry> entries);

  void processHistoryEntries2G(long structureId, List<HistoryEntry> entries);

  long resolveIssue(long issue, String key);

  void processViews(List<StructureViewBean.Builder> builder);

  void processViewSettings(Map<Long, ViewSettings.Builder> builder);

  void processPerspectives(List<PerspectiveBean> builder);

  long getRow(long rootId, long issueId);

  void afterHistoriesRead();
}
