/*
 * Receives the pieces of data a backup reader produces, with hooks bracketing the whole read and
 * marking the end of the structure and history phases. Most methods consume data; resolveIssue and
 * getRow instead return values to the caller.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BackupXMLReaderCallback2x {
  void beforeRead();

  void afterRead();

  void processProperties(Map<String, String> properties);

  /**
   * The only processing callback that returns a value. It receives the warnings set alongside the
   * structure bean, its forest and a Jira project ID.
   */
  boolean processStructure(StructureBean structureBean, Forest forest, int jiraProjectId, Set<String> warnings);

  void afterStructuresRead();

  void processSynchronizers(List<SynchronizerDefinition> synchronizers);

  void processFavorites(Map<String, LongList> favorites);

  /**
   * History arrives per structure, keyed by the structure ID.
   */
  void processHistoryEntries2G(long structureId, List<HistoryEntry> historyEntries);

  /**
   * Takes both the backed-up issue ID and its key, and returns a long.
   */
  long resolveIssue(long issue, String key);

  void processViews(List<StructureViewBean.Builder> viewBeans);

  void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings);

  void processPerspectives(List<PerspectiveBean> perspectives);

  /**
   * Returns a row ID for a root ID and an issue ID pair.
   */
  long getRow(long rootId, long issueId);

  void afterHistoriesRead();
}
