/*
 * Declares the callbacks that receive data read from a backup XML file: properties, structures,
 * synchronizers, favorites, history entries, views, view settings and perspectives, plus hooks
 * around reading.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.services.PerspectiveBean;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.SynchronizerDefinition;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BackupXMLReaderCallback {
  void beforeRead();

  void afterRead();

  /**
   * Ordinary and large properties arrive as two separate maps.
   */
  void processProperties(Map<String, String> properties, Map<String, String> largeProperties);

  /**
   * Each structure comes with its own set of extra parameter names.
   */
  void processStructure(StructureBackend.FullStructureData sd, Set<String> extraParameters);

  void afterStructuresRead();

  void processSynchronizers(List<SynchronizerDefinition> synchronizers);

  void processFavorites(Map<String, LongList> favorites);

  void processHistoryEntries(List<HistoryEntry> entries);

  /**
   * This is the only callback that returns a value: a long derived from the given issue id and
   * key.
   */
  long resolveIssue(long issueId, String key);

  void processViews(List<StructureViewBean.Builder> views);

  void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings);

  void processPerspectives(List<PerspectiveBean> perspectives);
}
