package com.almworks.jira.structure.structure;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.db.StructureIssueAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;

/**
 * Which structures hold an issue, kept in the database beside the forests (rows of {@link StructureIssueAO}) and
 * cached by issue. The structure manager updates it with each forest change and rebuilds it on re-index.
 */
class AOBasedStructureIssueIndex {
  private final AOHelper myActiveObjects;
  /**
   * Per issue: structure ids sorted and without duplicates, so isIssueInStructure can use a binary
   * search.
   */
  private final Cache<Long, LongList> myStructuresByIssue;

  AOBasedStructureIssueIndex(AOHelper ao, SyncToolsFactory syncToolsFactory) {
    myActiveObjects = ao;
    myStructuresByIssue = syncToolsFactory.getNonExpiringCache("structure.issueIndex", this::loadStructures);
  }

  @NotNull
  private LongList loadStructures(@NotNull Long issueId) {
    LongArray r = new LongArray();
    for (StructureIssueAO ao : myActiveObjects.find(StructureIssueAO.class, AOHelper.whereEq(StructureIssueAO.ISSUE_ID, issueId))) {
      r.add(ao.getStructureId());
    }
    // Drops duplicate rows and sorts, as binarySearch requires.
    r.sortUnique();
    return r;
  }

  /** Ids of the structures that hold the issue, sorted. */
  @NotNull
  LongList getStructuresWithIssue(long issueId) {
    try {
      return myStructuresByIssue.get(issueId);
    } catch (Cache.LoadException e) {
      // A load failure is rethrown unchecked, as a storage error.
      throw new StorageSubsystemException(e);
    }
  }

  boolean isIssueInStructure(Long issueId, Long structureId) {
    // A null id means "not in the structure", with no database access.
    return issueId != null && structureId != null && getStructuresWithIssue(issueId).binarySearch(structureId) >= 0;
  }

  void updateIndex(long structureId, LongList addedIssues, LongList removedIssues) {
    for (LongIterator it : removedIssues) {
      myActiveObjects.deleteWithSQL(StructureIssueAO.class, StructureIssueAO.STRUCTURE_ID + " = ? AND " + StructureIssueAO.ISSUE_ID + " = ?",
        structureId, it.value());
      // Invalidated after the delete, so the next read reloads without the row.
      myStructuresByIssue.invalidate(it.value());
    }
    for (LongIterator it : addedIssues) {
      // Checking first keeps from creating a second row for the same pair. Because each add
      // invalidates the issue, a duplicate id in addedIssues is found on reload and skipped.
      if (!isIssueInStructure(it.value(), structureId)) {
        myActiveObjects.create(StructureIssueAO.class, new DBParam(StructureIssueAO.STRUCTURE_ID, structureId),
          new DBParam(StructureIssueAO.ISSUE_ID, it.value()));
      }
      myStructuresByIssue.invalidate(it.value());
    }
  }

  void reindexStarted() {
    // Removes all rows before the structures are recorded one by one.
    myActiveObjects.delete(StructureIssueAO.class);
    myStructuresByIssue.invalidateAll();
  }

  /** Records the issues of one structure during a re-index. */
  void reindexStructure(long structureId, LongList issues) {
    // Clearing first means reindexing a structure again leaves no stale rows.
    clearIndexForStructure(structureId);
    updateIndex(structureId, issues, LongList.EMPTY);
  }

  void reindexFinished() {
    // Drops entries loaded while the index was incomplete.
    myStructuresByIssue.invalidateAll();
  }

  void clearIndexForStructure(long structureId) {
    myActiveObjects.delete(StructureIssueAO.class, AOHelper.whereEq(StructureIssueAO.STRUCTURE_ID, structureId));
    // Invalidates every issue, since the issues of the structure are not known without a query.
    myStructuresByIssue.invalidateAll();
  }

  void clearCaches() {
    myStructuresByIssue.invalidateAll();
  }
}
