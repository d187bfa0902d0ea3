/*
 * Builds the forest for a copied structure and writes it into the target structure. Without issue
 * cloning, prepare returns the source forest unchanged; otherwise it swaps each issue row for a
 * new row pointing at the issue's clone, marks issues lacking a clone by negating their row id,
 * and may append unplaced clones as top-level rows. Negative rows that reach
 * replaceFailuresWithFolders become "Failed clone" folders, and save adds the result to the
 * structure. Errors go to the shared handler, and getCloneErrors reports how many folders were
 * substituted.
 */
package com.almworks.jira.structure.web.actions.copy;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.folder.Folder;
import com.almworks.jira.structure.api2g.folder.FolderManager;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.services.ManagerBackedItemForest;
import com.almworks.jira.structure.services.clone.IssueClonerResult;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ForestCopier {
  /**
   * Accepts only positive row ids; prepare negates the id of an issue whose clone is missing, so
   * this tells marked rows from real ones.
   */
  private static final La<Long, Boolean> GT_ZERO = new La<Long, Boolean>() {
    @Override
    public Boolean la(Long rowId) {
      return rowId > 0;
    }
  };

  private final boolean myCloneIssues;

  private final Forest mySourceForest;

  private final RowManager myRowManager;
  private final FolderManager myFolderManager;
  private final IssueService myIssueService;
  private final ForestService myForestService;
  private final ApplicationUser myUser;

  private final ErrorMessageHandler myErrorMessageHandler;
  /**
   * Counts failed clones replaced by a folder row; volatile so a read from another thread sees the
   * latest count.
   */
  private volatile int myCloneErrors;

  public ForestCopier(boolean cloneIssues, RowManager rowManager, FolderManager folderManager, IssueService issueService, ForestService forestService, ErrorMessageHandler errorMessageHandler, Forest sourceForest) {
    myCloneIssues = cloneIssues;
    myRowManager = rowManager;
    myFolderManager = folderManager;
    myIssueService = issueService;
    myForestService = forestService;
    myErrorMessageHandler = errorMessageHandler;
    mySourceForest = sourceForest;
    // The current user is captured once here and used later for the issue lookups that name
    // failure folders.
    myUser = StructureAuth.getUser();
  }

  /**
   * Looks up the skeleton forest source of the target structure and adds the whole given forest in
   * one update, with rows resolved through the row manager; fails with an internal error if that
   * source cannot be updated.
   */
  public void save(long structureId, Forest forest) throws StructureException {
    ForestSpec spec = ForestSpec.builder().setStructureId(structureId).setSkeleton(true).build();
    ForestSource forestSource = myForestService.getForestSource(spec);
    if (!(forestSource instanceof UpdatableForestSource)) {
      throw StructureError.INTERNAL_ERROR.withMessage("Copied structure is not updatable");
    }
    UpdatableForestSource usf = (UpdatableForestSource) forestSource;
    usf.apply(new UpdatableForestSource.Update.Add(new ManagerBackedItemForest(forest, myRowManager), 0, 0, 0));
  }

  public Forest prepare(@Nullable IssueClonerResult clonerResult, boolean fullCopy) {
    if (!myCloneIssues)
      return mySourceForest;

    // A null cloner result is treated as no clones at all, so every issue row becomes a failure.
    Map<Long, Long> issueCloneMap = clonerResult == null ? Collections.<Long, Long>emptyMap() : clonerResult.getNewIssueIds();

    WritableLongList rows = new LongArray(mySourceForest.size());
    // Depths are copied as they are, since each source row adds exactly one entry to rows and
    // positions stay aligned.
    WritableIntList depths = new IntArray(mySourceForest.getDepths());

    WritableLongList addedIssues = new LongArray(issueCloneMap.size());

    boolean hasIssueCloneFailures = false;
    for (LongIterator it : mySourceForest.getRows()) {
      long rowId = it.value();
      StructureRow row = myRowManager.getRow(rowId);
      if (CoreIdentities.isIssue(row.getItemId())) {
        long issueId = row.getItemId().getLongId();
        Long newId = issueCloneMap.get(issueId);
        if (newId == null) {
          myErrorMessageHandler.addErrorMessage("Cannot find cloned issue ID for " + issueId, null);
          hasIssueCloneFailures = true;
          // negative row id marks a failed clone to be replaced with a folder
          rows.add(-rowId);
          continue;
        }
        // The clone gets a new row with the original row's semantics; its issue id is recorded so
        // the appended unstructured issues skip it.
        rows.add(myRowManager.createRow(CoreIdentities.issue(newId), row.getSemantics()));
        addedIssues.add(newId);
      } else {
        rows.add(rowId);
      }
    }

    // In a partial copy, clones that have no row in the source forest are appended after the
    // copied rows.
    if (!fullCopy) {
      addUnstructuredIssues(rows, depths, issueCloneMap, addedIssues);
    }

    ArrayForest forest = new ArrayForest(rows, depths, true);
    // Only when some clone failed is the forest filtered with GT_ZERO and handed on, so negative
    // rows still present become folders.
    return hasIssueCloneFailures ? replaceFailuresWithFolders(forest.filterSoft(GT_ZERO)) : forest;
  }

  /**
   * Rebuilds the forest, turning each negative row into a folder row. dropped is a stack of depths
   * of dropped ancestors; entries at or below the current depth are popped because their subtree
   * has ended. Example: A at 0, failed X at 1, B at 2, C at 1; X pushes 1, B is written at 2-1=1,
   * then C pops the 1 and stays at depth 1.
   */
  private Forest replaceFailuresWithFolders(ArrayForest forest) {
    WritableLongList rows = new LongArray(forest.size());
    WritableIntList depths = new IntArray(forest.size());
    // Depths of dropped rows whose subtrees may still follow.
    WritableIntList dropped = new IntArray();
    for (int i = 0; i < forest.size(); i++) {
      long rowId = forest.getRow(i);
      int depth = forest.getDepth(i);
      while (dropped.size() > 0 && dropped.get(dropped.size() - 1) >= depth) {
        dropped.removeAt(dropped.size() - 1);
      }
      if (rowId < 0) {
        try {
          rowId = createFailedFolder(rowId);
          // Incremented only after the folder row was created.
          myCloneErrors++;
        } catch (StructureException e) {
          myErrorMessageHandler.addErrorMessage("Error on creating folder item", e);
          // If the folder cannot be created, the row is dropped without its depth, and the rows
          // of its subtree move up one level.
          dropped.add(depth);
          continue;
        }
      }
      rows.add(rowId);
      depths.add(depth - dropped.size());
    }
    return new ArrayForest(rows, depths, true);
  }

  /**
   * Negating the marker recovers the original issue row, whose issue key names the folder and
   * whose semantics the new folder row keeps.
   */
  private long createFailedFolder(long failedRowId) throws StructureException {
    StructureRow issueRow = myRowManager.getRow(-failedRowId);
    long issueId = issueRow.getItemId().getLongId();
    Folder folder = Folder.named("Failed clone of " + getIssueKey(issueId)).build();
    long folderId = myFolderManager.createFolder(folder);
    return myRowManager.createRow(ItemIdentity.longId("com.almworks.jira.structure:type-folder", folderId), issueRow.getSemantics());
  }

  /**
   * If the issue cannot be read for the captured user, an error is recorded and the numeric id
   * stands in as the key.
   */
  private String getIssueKey(long issueId) {
    IssueService.IssueResult issueResult = myIssueService.getIssue(UserCompat.from(myUser), issueId);
    if (!issueResult.isValid()) {
      myErrorMessageHandler.addErrorMessage("Cannot find issue " + issueId, null);
      return issueId + "";
    }
    return issueResult.getIssue().getKey();
  }

  private void addUnstructuredIssues(WritableLongList rows, WritableIntList depths, Map<Long, Long> issueCloneMap, LongList addedIssues) {
    // Keeps the mappings whose cloned id was not placed in the forest; the membership test is
    // false for null or non-positive ids, so those count as not placed.
    Map<Long, Long> missedIssuesMap = Maps.filterValues(issueCloneMap, in(addedIssues).not().toPred());
    appendForest(rows, depths, missedIssuesMap);
  }

  private void appendForest(WritableLongList rows, WritableIntList depths, Map<Long, Long> missedIssuesMap) {
    for (Map.Entry<Long, Long> mapping : missedIssuesMap.entrySet()) {
      // The clone's row copies semantics from a row of the original issue; if none exists, a
      // runtime exception ends the copy.
      StructureRow row = getOriginalIssueRow(mapping.getKey());
      long newRowId = myRowManager.createRow(CoreIdentities.issue(mapping.getValue()), row.getSemantics());
      rows.add(newRowId);
      depths.add(0);
    }
  }

  /**
   * Copies the list and sorts it without duplicates, so the returned test can rely on sorted
   * order.
   */
  private La<Long, Boolean> in(LongList list) {
    LongArray index = new LongArray(list);
    index.sortUnique();
    return inSorted(index);
  }

  private La<Long, Boolean> inSorted(final LongList index) {
    return new La<Long, Boolean>() {
      @Override
      public Boolean la(Long aLong) {
        return aLong != null && aLong > 0 ? Util.sortedContains(index, aLong) : false;
      }
    };
  }

  private StructureRow getOriginalIssueRow(Long issueId) {
    // Only the first row found for the issue is used.
    LongIterator it = myRowManager.findRows(CoreIdentities.issue(issueId));
    if (!it.hasNext())
      throw new StructureRuntimeException("Cannot find original row for issue " + issueId);
    return myRowManager.getRow(it.nextValue());
  }

  public int getCloneErrors() {
    return myCloneErrors;
  }
}
