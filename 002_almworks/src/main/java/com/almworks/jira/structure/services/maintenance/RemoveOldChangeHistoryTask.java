/*
 * Trims the stored change history of every structure. Entries newer than a cutoff timestamp are
 * kept, and at least a configured number of the latest entries are kept too. When both limits are
 * zero the whole history is cleared. When the date limit alone keeps too few entries, the cutoff
 * version is found by reading entries backwards in windows of versions until enough have been
 * counted.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.history.HistoryService;

import java.util.List;

public class RemoveOldChangeHistoryTask implements StructureMaintenanceTask {
  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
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

  /**
   * Zero means unset; the cutoff is then computed from the current time on each run.
   */
  private long myFirstKeepTs;

  public RemoveOldChangeHistoryTask(StructureManager structureManager, HistoryService historyService,
    HistoryRecorder historyRecorder, int daysToKeep, int changesPerStructureToKeep)
  {
    myStructureManager = structureManager;
    myHistoryService = historyService;
    myHistoryRecorder = historyRecorder;
    myDaysToKeep = daysToKeep;
    myChangesPerStructureToKeep = changesPerStructureToKeep;
  }

  public boolean run() throws Exception {
    long firstKeepTs = getFirstKeepTs();
    final List<Structure> structures =
      myStructureManager.getAllStructures(null, true);
    for (Structure structure : structures) {
      removeOldSHistory(structure.getId(), firstKeepTs);
    }
    return true;
  }

  private void removeOldSHistory(long structureId, long firstKeepTs) {
    if (myDaysToKeep == 0 && myChangesPerStructureToKeep == 0) {
      myHistoryRecorder.clearHistory(structureId);
      return;
    }
    int countByDate = 0;
    if (myDaysToKeep > 0) {
      countByDate = myHistoryService.getEntryCountGtEqDate(structureId, firstKeepTs);
    }
    // This branch also covers daysToKeep of 0, where the date count stays 0.
    if (countByDate == 0 && myChangesPerStructureToKeep == 0) {
      myHistoryRecorder.clearHistory(structureId);
      return;
    }

    // This branch is also taken when the count limit is 0 and some entries are newer than the
    // cutoff. Example: keep 1000 with 1500 entries after the cutoff clears everything before the
    // earliest of those 1500.
    if (countByDate >= myChangesPerStructureToKeep) {
      // time criteria keeps enough entries: delete everything older than the time cutoff
      final int versionByDate =
        myHistoryService.getEarliestHistoryEntryVersionGtEqDate(structureId, firstKeepTs);
      myHistoryRecorder.clearHistory(structureId, 0, versionByDate);
      return;
    }

    // time criteria keeps less history entries than required => we must find the cutoff version by count

    // check if version criteria makes any sense
    if (myHistoryService.getEntryCount(structureId) <= myChangesPerStructureToKeep) {
      // there are not more entries than should be kept => nothing to delete
      return;
    }

    // Windows span twice the keep count in versions, so for 1000 each read covers 2000 versions.
    final int readStep = myChangesPerStructureToKeep * 2;

    // read entries backwards from the latest version in steps of readStep versions and use the version at
    // [changesPerStructureToKeep] position from the latest as cutoff version (all entries before it are deleted)
    int lastVersion = myHistoryService.getLatestHistoryEntryVersion(structureId);
    // The window start is clamped to version 0 so it never goes negative.
    int firstVersion = lastVersion < readStep ? 0 : lastVersion - readStep;
    int totalReadCount = 0;
    int firstKeepVersion = 0;

    do {
      List<HistoryEntry> entries =
        myHistoryService.getHistoryEntriesWithoutChanges(structureId, firstVersion, lastVersion);
      totalReadCount += entries.size();

      if (totalReadCount >= myChangesPerStructureToKeep) {
        // totalReadCount minus the keep count is always below this window's size, because the
        // earlier total was under the limit. Example: keep 1000, 800 entries read before and 300
        // now gives a total of 1100, so the entry at index 100 of this window is used.
        firstKeepVersion = entries.get(totalReadCount - myChangesPerStructureToKeep).getVersion();
      } else {
        // The next window ends where this one began; the loop stops once a cutoff is found or
        // version 0 is reached.
        lastVersion = firstVersion;
        firstVersion = lastVersion < readStep ? 0 : lastVersion - readStep;
      }
    } while (firstKeepVersion == 0 && lastVersion != 0);

    // Zero means no cutoff was found, so nothing is cleared.
    if (firstKeepVersion != 0) {
      myHistoryRecorder.clearHistory(structureId, 0, firstKeepVersion);
    }
  }

  public String toString() {
    return "remove old change history task";
  }

  private long getFirstKeepTs() {
    // The multiplication is done in long via DAY_MILLIS, so large day counts do not overflow int.
    return myFirstKeepTs != 0 ? myFirstKeepTs : System.currentTimeMillis() - myDaysToKeep * DAY_MILLIS;
  }

  /**
   * Any nonzero value replaces the computed cutoff; it returns this so the call can be chained
   * after construction.
   */
  RemoveOldChangeHistoryTask setFirstKeepTs(long firstKeepTs) {
    myFirstKeepTs = firstKeepTs;
    return this;
  }
}
