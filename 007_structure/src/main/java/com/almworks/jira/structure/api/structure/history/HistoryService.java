package com.almworks.jira.structure.api.structure.history;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.structure.history.ForestVersion;
import com.almworks.jira.structure.api.structure.history.HistoryConsumer;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.structure.history.LimitedHistoryConsumer;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface HistoryService {
  void queryActivity(HistoryQuery hq, int limit, HistoryConsumer consumer);

  /**
   * changesLimit cuts each entry's change list. The consumer also receives the entry's full change
   * count.
   */
  void queryActivity(HistoryQuery hq, int limit, int changesLimit, LimitedHistoryConsumer consumer);

  void getHistoryEntries(long structureId, int versionFrom, int versionTo, HistoryConsumer consumer);

  List<HistoryEntry> getHistoryEntries(long structureId, int versionFrom, int versionTo);

  /**
   * The same entries as getHistoryEntries, but without their change lists.
   */
  List<HistoryEntry> getHistoryEntriesWithoutChanges(long structureId, int versionFrom, int versionTo);

  int getLatestHistoryEntryVersion(long structureId);

  int getEarliestHistoryEntryVersionGtEqDate(long structureId, long timestamp);

  int getEntryCount(long structureId);

  int getEntryCountGtEqDate(long structureId, long timestamp);

  /**
   * Throws StructureException when the forest at that version cannot be given.
   */
  ForestVersion getForestVersion(long structureId, int version) throws StructureException;

}
