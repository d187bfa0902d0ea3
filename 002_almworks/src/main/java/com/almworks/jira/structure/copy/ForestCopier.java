/*
 * Builds an in-memory copy of a forest of rows, which save can then add to a structure. prepare
 * walks the source rows in order; when cloning is on, each issue row or loop marker becomes a new
 * row with a negative temporary id that points at the cloned issue, while other rows are reused as
 * they are. Clones not placed in the forest may be appended at the top level, and rows whose clone
 * is missing are turned into newly created folders. The result bundles the copied item forest, the
 * source rows that still line up with it, and the id maps.
 */
package com.almworks.jira.structure.copy;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongLongMap;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies a forest, optionally replacing issue rows with rows of their clones
 */
public class ForestCopier {
  private final boolean myCloneIssues;
  private final Forest mySourceForest;
  private final RowManager myRowManager;
  private final FolderManager myFolderManager;
  private final IssueService myIssueService;
  private final ForestService myForestService;
  private final ApplicationUser myUser;
  private final ErrorMessageHandler myErrorMessageHandler;

  /**
   * Counts the folders created for failed clones; read through getCloneErrors.
   */
  private volatile int myCloneErrors;

  // this field is used to assign unique temporary (negative) row ids to newly created rows
  private long myTemporaryRowId = -100;


  public ForestCopier(boolean cloneIssues,
                      RowManager rowManager, FolderManager folderManager, IssueService issueService,
                      ForestService forestService, ErrorMessageHandler errorMessageHandler, Forest sourceForest)
  {
    myCloneIssues = cloneIssues;
    myRowManager = rowManager;
    myFolderManager = folderManager;
    myIssueService = issueService;
    myForestService = forestService;
    myErrorMessageHandler = errorMessageHandler;
    mySourceForest = sourceForest;
    // The user is captured once at construction and later used for issue lookups in getIssueKey.
    myUser = StructureAuth.getUser();
  }

  /**
   * Adds every row of itemForest to the structure's skeleton forest through one Add action and
   * returns that action's result.
   */
  public ActionResult save(long structureId, ItemForest itemForest) throws StructureException {
    ForestSource forestSource = myForestService.getForestSource(ForestSpec.skeleton(structureId));
    return forestSource.apply(new ForestAction.Add(itemForest, 0, 0, 0));
  }

  @NotNull
  public ForestCopierResult prepare(@Nullable IssueClonerResult clonerResult, boolean fullCopy) {
    // Without cloning, the source forest is wrapped with the row manager as is; the failed-folder
    // map is empty and no original-to-copy map is given.
    if (!myCloneIssues) {
      ManagerBackedItemForest itemForest = new ManagerBackedItemForest(mySourceForest, myRowManager);
      return new ForestCopierResult(itemForest, mySourceForest, LongLongMap.EMPTY, null);
    }

    // Maps original issue id to cloned issue id; a null cloner result means no issue has a clone,
    // so every issue row fails below.
    Map<Long, Long> issueCloneMap = clonerResult == null ? Collections.emptyMap() : clonerResult.getNewIssueIds();

    WritableLongList rowIds = new LongArray(mySourceForest.size());
    // Depths are copied from the source once; every branch of the loop adds exactly one row id, so
    // position i in rowIds still matches depth i.
    WritableIntList depths = new IntArray(mySourceForest.getDepths());
    Map<Long, StructureRow> rows = new HashMap<>();
    WritableLongList addedIssues = new LongArray(issueCloneMap.size());
    WritableLongSet failedRowIds = new LongOpenHashSet();
    WritableLongLongMap origToCopiedRowsIds = new LongLongHppcOpenHashMap();

    for (LongIterator it : mySourceForest.getRows()) {
      long rowId = it.value();

      StructureRow row = myRowManager.getRow(rowId);

      Long issueId = getIssueId(row.getItemId());
      if (issueId != null) {
        Long newId = issueCloneMap.get(issueId);
        // With no clone, the original row id stays in place but is marked failed and left out of
        // the rows map, so it is replaced or removed later.
        if (newId == null) {
          myErrorMessageHandler.addErrorMessage("Cannot find cloned issue ID for " + issueId, null);
          rowIds.add(rowId);
          failedRowIds.add(rowId);
          continue;
        }

        // The new row keeps the original semantics but gets a temporary id and the clone's issue
        // identity, so a loop marker becomes a plain issue row.
        row = new ShallowRow(nextTemporaryRowId(), CoreIdentities.issue(newId), row.getSemantics());
        addRow(rowIds, rows, row, origToCopiedRowsIds, rowId);
        addedIssues.add(newId);
      } else {
        // Non-issue rows keep their own row object and id, so the map records them as mapped to
        // themselves.
        addRow(rowIds, rows, row, origToCopiedRowsIds, rowId);
      }
    }

    // On a partial copy, clones that no row refers to are appended at the top level.
    if (!fullCopy) {
      addUnstructuredIssues(rowIds, depths, rows, issueCloneMap, addedIssues);
    }

    ArrayForest forest = new ArrayForest(rowIds, depths, true);
    if (failedRowIds.isEmpty()) {
      ItemForest itemForest = ImmutableItemForest.of(forest, rows);
      return new ForestCopierResult(itemForest, mySourceForest, LongLongMap.EMPTY, origToCopiedRowsIds);
    }

    // Rows are filtered by a predicate that is false for failed ids; the filtered forest is then
    // mapped back to the source rows, and any failed rows left in it become folders.
    ArrayForest filtered = forest.filterSoft(La.adapt(failedRowIds::contains).not());
    WritableLongLongMap failedCloneFolders = new LongLongHppcOpenHashMap();
    return new ForestCopierResult(replaceFailuresWithFolders(filtered, rows, failedRowIds, failedCloneFolders),
      getFilteredSourceForest(forest, filtered), failedCloneFolders, origToCopiedRowsIds);
  }

  @Nullable
  private Long getIssueId(ItemIdentity id) throws MissingRowException {
    // A loop marker's long id names another row; the value returned is the long id of that row's
    // item.
    if (CoreIdentities.isIssue(id)) {
      return id.getLongId();
    } else if (CoreIdentities.isLoopMarker(id)) {
      return myRowManager.getRow(id.getLongId()).getItemId().getLongId();
    } else {
      return null;
    }
  }

  private void addRow(WritableLongList rowIds, Map<Long, StructureRow> rows, StructureRow row,
    @Nullable WritableLongLongMap origToCopiedRowsIds, long originalRowId)
  {
    rowIds.add(row.getRowId());
    rows.put(row.getRowId(), row);
    // Temporary rows pass 0 or a null map, so only rows taken from the source forest are recorded.
    if (origToCopiedRowsIds != null && originalRowId > 0) {
      origToCopiedRowsIds.add(originalRowId, row.getRowId());
    }
  }

  /**
   * filtered contains the same row but some need not to be copied, so compare sequences to filter smartly
   */
  private Forest getFilteredSourceForest(Forest forest, Forest filtered) {
    // Equal sizes mean nothing was dropped, so the source forest is returned unchanged.
    if (filtered.size() == forest.size()) {
      return mySourceForest;
    }

    LongArray rows = new LongArray(filtered.size());
    IntArray depths = new IntArray(filtered.size());
    // Both sequences keep the same order, so a two-pointer walk finds each kept row; for forest
    // [a, b, c] and filtered [a, c], source rows 0 and 2 are taken with their source depths.
    for (int i = 0, j = 0; i < forest.size() && j < filtered.size(); i++) {
      if (forest.getRow(i) == filtered.getRow(j)) {
        rows.add(mySourceForest.getRow(i));
        depths.add(mySourceForest.getDepth(i));
        j++;
      }
    }

    return new ArrayForest(rows, depths, true);
  }

  private ItemForest replaceFailuresWithFolders(ArrayForest oldForest, Map<Long, StructureRow> oldRows,
    WritableLongSet failedRowIds, WritableLongLongMap failedCloneFolders)
  {
    WritableLongList rowIds = new LongArray(oldForest.size());
    WritableIntList depths = new IntArray(oldForest.size());
    Map<Long, StructureRow> rows = new HashMap<>();
    // Depths of dropped rows whose subtrees may still follow.
    WritableIntList dropped = new IntArray();

    for (int i = 0; i < oldForest.size(); i++) {
      long rowId = oldForest.getRow(i);
      int depth = oldForest.getDepth(i);
      // Pops dropped depths no deeper than the current row, since that row is then outside their
      // subtrees. Example: A at 0, failed F at 1 whose folder throws, C at 2, D at 1; C is written
      // at depth 1, and at D the stack empties, so D stays at 1.
      while (dropped.size() > 0 && dropped.get(dropped.size() - 1) >= depth) {
        dropped.removeAt(dropped.size() - 1);
      }
      StructureRow row;
      // Each failed row becomes a newly created folder named after its issue; if making the folder
      // throws, the row and its depth are both skipped, and the rows of its subtree move up one
      // level.
      if (failedRowIds.contains(rowId)) {
        try {
          row = createFailedFolder(rowId, failedCloneFolders);
          // Only a successfully created folder counts as a clone error.
          myCloneErrors++;
        } catch (StructureException e) {
          myErrorMessageHandler.addErrorMessage("Error on creating folder item", e);
          dropped.add(depth);
          continue;
        }
      } else {
        row = oldRows.get(rowId);
      }

      // A null map keeps these rows out of the original-to-copy map, which prepare has already
      // filled.
      addRow(rowIds, rows, row, null, rowId);
      depths.add(depth - dropped.size());
    }

    return ImmutableItemForest.of(new ArrayForest(rowIds, depths, true), rows);
  }

  private StructureRow createFailedFolder(long failedRowId, WritableLongLongMap failedCloneFolders)
    throws StructureException
  {
    StructureRow issueRow = myRowManager.getRow(failedRowId);
    long issueId = issueRow.getItemId().getLongId();
    // The folder is created through the folder manager right away, before the copied forest is
    // saved.
    Folder folder = Folder.named("Failed clone of " + getIssueKey(issueId)).build();
    long folderId = myFolderManager.createFolder(folder);
    // Keyed by the original issue id, not by the row id.
    failedCloneFolders.put(issueId, folderId);
    return new ShallowRow(nextTemporaryRowId(), CoreIdentities.folder(folderId), issueRow.getSemantics());
  }

  private String getIssueKey(long issueId) {
    IssueService.IssueResult issueResult = myIssueService.getIssue(myUser, issueId);
    // When the issue can't be read, the numeric id stands in for the key in the folder name.
    if (!issueResult.isValid()) {
      myErrorMessageHandler.addErrorMessage("Cannot find issue " + issueId, null);
      return issueId + "";
    }
    return issueResult.getIssue().getKey();
  }

  private void addUnstructuredIssues(WritableLongList rowIds, WritableIntList depths,
    Map<Long, StructureRow> rows, Map<Long, Long> issueCloneMap, LongList addedIssues)
  {
    // Keeps only entries whose cloned id was not added by a row; iteration follows the order of
    // issueCloneMap.
    Map<Long, Long> missedIssuesMap = Maps.filterValues(issueCloneMap, in(addedIssues).not()::test);
    for (Map.Entry<Long, Long> mapping : missedIssuesMap.entrySet()) {
      // Appended rows have semantics 0 and depth 0 and come after all source rows.
      StructureRow row = new ShallowRow(nextTemporaryRowId(), CoreIdentities.issue(mapping.getValue()), 0);
      addRow(rowIds, rows, row, null, 0);
      depths.add(0);
    }
  }

  private La<Long, Boolean> in(LongList list) {
    // A sorted, de-duplicated copy allows the binary search in inSorted.
    LongArray index = new LongArray(list);
    index.sortUnique();
    return inSorted(index);
  }

  private La<Long, Boolean> inSorted(final LongList index) {
    return new La<Long, Boolean>() {
      @Override
      public Boolean la(Long value) {
        // Null and non-positive values are never reported as contained.
        return value != null && value > 0 && Util.sortedContains(index, value);
      }
    };
  }

  /**
   * Number of folders created for failed clones since construction; each prepare call with
   * failures adds to it.
   */
  public int getCloneErrors() {
    return myCloneErrors;
  }

  public Forest getSourceForest() {
    return mySourceForest;
  }

  /**
   * Pre-decrements, so the first id is -101, then -102; ids are unique only within this instance.
   */
  private long nextTemporaryRowId() {
    return --myTemporaryRowId;
  }
}
