/*
 * Trims each structure's change history. It keeps entries newer than a day cutoff, or at least a
 * minimum number of the latest entries, and clears everything older through the HistoryRecorder.
 * run computes one cutoff and applies removeOldSHistory to every structure. It then clears the
 * caches of the history and forest services if they are caching components. setFirstKeepTs can fix
 * the cutoff in place of one taken from the clock.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.structure.history.HistoryRecorder;

import java.util.List;

public class RemoveOldChangeHistoryTask implements StructureMaintenanceTask {
  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

  static final String KEY = "removeOldChangeHistory";
  static final String DAYS_TO_KEEP_KEY = KEY + "-daysToKeep";
  static final String CHANGES_PER_STRUCTURE_TO_KEEP_KEY = KEY + "-changesPerStructureToKeep";
  static final int DEFAULT_DAYS_TO_KEEP = 30;
  static final int DEFAULT_CHANGES_PER_STRUCTURE_TO_KEEP = 1000;

  private final StructureManager myStructureManager;
  private final HistoryService myHistoryService;
  private final int myDaysToKeep;
  private final int myChangesPerStructureToKeep;
  private final HistoryRecorder myHistoryRecorder;
  private final ForestService myForestService;
  /**
   * Zero means unset, in which case getFirstKeepTs derives the cutoff from the clock and
   * myDaysToKeep.
   */
  private long myFirstKeepTs;

  public RemoveOldChangeHistoryTask(StructureManager structureManager, HistoryService historyService,
    HistoryRecorder historyRecorder, ForestService forestService, int daysToKeep, int changesPerStructureToKeep) {
    myStructureManager = structureManager;
    myHistoryService = historyService;
    myHistoryRecorder = historyRecorder;
    myForestService = forestService;
    myDaysToKeep = daysToKeep;
    myChangesPerStructureToKeep = changesPerStructureToKeep;
  }

  @Override
  public boolean run() throws Exception {
    long firstKeepTs = getFirstKeepTs();
    for (Structure structure : myStructureManager.getAllStructures(null, true)) {
      removeOldSHistory(structure.getId(), firstKeepTs);
    }
    clearCaches();
    return true;
  }

  private void removeOldSHistory(long structureId, long firstKeepTs) {
    // With both limits at zero nothing is kept, so the whole history is cleared.
    if (myDaysToKeep == 0 && myChangesPerStructureToKeep == 0) {
      myHistoryRecorder.clearHistory(structureId);
      return;
    }

    int countByDate = 0;
    // With a day limit of zero the date rule is off: countByDate stays 0 and only the count rule
    // applies.
    if (myDaysToKeep > 0) {
      countByDate = myHistoryService.getEntryCountGtEqDate(structureId, firstKeepTs);
    }

    // If nothing is newer than the cutoff and no count minimum applies, nothing needs keeping.
    if (countByDate == 0 && myChangesPerStructureToKeep == 0) {
      myHistoryRecorder.clearHistory(structureId);
      return;
    }

    // Entries newer than the cutoff already meet the count minimum, so history is cleared from
    // version 0 up to the earliest of them. Example: keep 100 changes, 150 entries since the
    // cutoff, and everything before the earliest of those 150 is cleared.
    if (countByDate >= myChangesPerStructureToKeep) {
      int versionByDate = myHistoryService.getEarliestHistoryEntryVersionGtEqDate(structureId, firstKeepTs);
      myHistoryRecorder.clearHistory(structureId, 0, versionByDate);
      return;
    }

    // The history is already within the count minimum, so nothing is removed.
    if (myHistoryService.getEntryCount(structureId) <= myChangesPerStructureToKeep)
      return;

    // Windows of twice the kept count are read, moving backwards from the latest version. Example:
    // keep 1000 with latest version 5000 gives a first window of 3000 to 5000. If it returns 1200
    // entries, index 1200 - 1000 = 200 is the first version kept.
    int readStep = myChangesPerStructureToKeep * 2;
    int lastVersion = myHistoryService.getLatestHistoryEntryVersion(structureId);
    int firstVersion = lastVersion < readStep ? 0 : lastVersion - readStep;

    int totalReadCount = 0;
    int firstKeepVersion = 0;
    // read backwards from the latest version until enough entries are collected
    do {
      List<HistoryEntry> entries = myHistoryService.getHistoryEntriesWithoutChanges(structureId, firstVersion, lastVersion);
      totalReadCount += entries.size();
      if (totalReadCount >= myChangesPerStructureToKeep) {
        // totalReadCount includes entries from newer windows already read. Indexing the current,
        // older window by the running surplus therefore still lands on the entry that leaves
        // exactly the kept count after it.
        firstKeepVersion = entries.get(totalReadCount - myChangesPerStructureToKeep).getVersion();
      } else {
        lastVersion = firstVersion;
        firstVersion = lastVersion < readStep ? 0 : lastVersion - readStep;
      }
    } while (firstKeepVersion == 0 && lastVersion != 0);

    // firstKeepVersion stays 0 when the windows reach version 0 without collecting enough entries,
    // and then nothing is cleared.
    if (firstKeepVersion != 0)
      myHistoryRecorder.clearHistory(structureId, 0, firstKeepVersion);
  }

  /**
   * Called once after every structure has been trimmed. Services that are not a CachingComponent
   * are left alone.
   */
  private void clearCaches() {
    if (myHistoryService instanceof CachingComponent) {
      ((CachingComponent) myHistoryService).clearCaches();
    }
    if (myForestService instanceof CachingComponent) {
      ((CachingComponent) myForestService).clearCaches();
    }
  }

  @Override
  public String toString() {
    return "remove old change history task";
  }

  private long getFirstKeepTs() {
    return myFirstKeepTs != 0 ? myFirstKeepTs : System.currentTimeMillis() - myDaysToKeep * DAY_MILLIS;
  }

  /**
   * Package-private override of the cutoff for later runs. It returns this so the call can be
   * chained after construction.
   */
  RemoveOldChangeHistoryTask setFirstKeepTs(long firstKeepTs) {
    myFirstKeepTs = firstKeepTs;
    return this;
  }
}
