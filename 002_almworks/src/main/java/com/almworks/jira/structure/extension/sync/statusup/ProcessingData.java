package com.almworks.jira.structure.extension.sync.statusup;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.LongSortedSet;
import com.almworks.integers.LongTreeSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Per-run state deciding which parent rows need status rollup; a null sync data means a full run
 * where every parent with children is processed.
 */
class ProcessingData {
  private final IncrementalSyncData mySyncData;
  private final Forest myTargetForest;

  private final LongList myPrevParentRowsSorted;

  private final LongTreeSet myTouchedIssueRows;
  private LongTreeSet myIssueUpdatedRows;
  private LongSortedSet myChangedStructureRows;

  private final List<Long> myCheckProjects;
  private final List<String> myCheckTypes;

  private final List<StateParams> myStatuses;
  private final String myResolutionId;

  private final List<MapObject> myPerformedActions = new ArrayList<>();

  private ProcessingData(IncrementalSyncData syncData, Forest targetForest, LongList prevParentRowsSorted, StatusRollupSyncParams params) {
    mySyncData = syncData;
    myTargetForest = targetForest;
    myPrevParentRowsSorted = prevParentRowsSorted;
    // Touched rows are only tracked for incremental runs; in a full run touch() does nothing.
    myTouchedIssueRows = syncData == null ? null : new LongTreeSet();
    // A null list means no filtering by project or type in isApplicableToIssue.
    myCheckProjects = params.isApplicableToAllProjects() ? null : params.getApplicableProjects();
    myCheckTypes = params.isApplicableToAllTypes() ? null : params.getApplicableTypes();
    myStatuses = params.getStates();
    myResolutionId = params.getResolutionId();
  }

  public static ProcessingData create(IncrementalSyncData syncData, StatusRollupSyncParams params,
    final long structureId, final ForestService forestService, final Forest targetForest)
  {
    LongList prevParents = collectPrevParentRows(syncData, structureId, forestService);
    if (StatusRollupSynchronizer.logger.isDebugEnabled()) {
      SyncLogger slog = SyncLogger.get();
      slog.debug("prevParents:", slog.rows(prevParents));
    }
    return new ProcessingData(syncData, targetForest, prevParents, params);
  }

  /**
   * Returns a sorted list of rows that were parents before the changes, adding current parents of
   * deleted issues when any were deleted.
   */
  private static LongList collectPrevParentRows(@Nullable IncrementalSyncData data, final long structureId, final ForestService forestService) {
    if (data == null)
      return LongList.EMPTY;
    final LongList deletedIssues = data.getJiraChangedIssuesSorted(JiraChangeType.ISSUE_DELETED);
    if (deletedIssues.isEmpty())
      return data.getPreviousParentRowsSorted();

    // before deletion, parents of deleted issues may have been different from contained in data
    // now, though, actual parents of those issues will be different (since issues are removed from structure),
    // but just what we need.
    final LongSetBuilder prevParents = new LongSetBuilder();
    prevParents.mergeFromSortedCollection(data.getPreviousParentRowsSorted());

    // Runs with elevated rights so parents hidden from the current user are still found.
    StructureAuth.sudo(new SimpleCallable<Void>() {
      @Override
      public Void call() throws RuntimeException {
        Forest currentFullForest = getUnsecuredForest(structureId, forestService, deletedIssues);
        prevParents.addAll(StructureQueryBuilder.begin().parent.of.issueIds(deletedIssues).end()
          .executeUnbuffered(currentFullForest));
        return null;
      }
    });

    return prevParents.toList();
  }

  private static Forest getUnsecuredForest(long structureId, ForestService forestService, LongList deletedIssues) {
    try {
      // Skeleton spec loads the bare structure, not a user-filtered view.
      return forestService.getForestSource(ForestSpec.skeleton(structureId)).getLatest().getForest();
    } catch (StructureException e) {
      // this is bad. but there's little we can do.
      // 1) we can abort synchronization, complete this.
      // 2) we can proceed, some parents of deleted issues will not be updated
      // we have chosen (2), to recover ASAP but not throw too many exceptions
      SyncLogger.get().warnExceptionIfDebug(e, "could not retrieve structure data. May fail to update parents of these issues deleted in JIRA: " + deletedIssues.toList());
      return Forest.EMPTY;
    }
  }

  public String getResolutionId() {
    return myResolutionId;
  }

  public List<StateParams> getStatuses() {
    return myStatuses;
  }

  public void recordAction(long issueId, String issueKey, Status oldStatus, ActionDescriptor action, Status newStatus) {
    myPerformedActions.add(new MapObject(ImmutableMap.<String, Object>builder()
      .put("issue", SyncAuditLogHelper.issueInfo(issueId, issueKey))
      .put("newStatus", SyncAuditLogHelper.issueConstantInfo(newStatus))
      .put("action", actionInfo(action))
      .put("oldStatus", SyncAuditLogHelper.issueConstantInfo(oldStatus))
      .build()));
  }

  private static Map<String, Object> actionInfo(ActionDescriptor action) {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    if (action.getName() != null)
      builder.put("name", action.getName());
    builder.put("id", action.getId());
    return builder.build();
  }

  /**
   * @return true, if as far as data is concerned, folder's statuses may need to be updated.
   * Note that folder also must match parameters, such as applicable projects/types,
   * in order for processing to proceed
   */
  public boolean isProcessingNeeded(long row, LongList childrenRows) {
    // Null and empty children both mean there is nothing to roll up.
    if (childrenRows == null || childrenRows.isEmpty())
      // no children, nothing to do
      return false;
    if (mySyncData == null) {
      // no recorded changes. spec says, need to update everything
      return true;
    }
    // the row was a parent before the changes
    if (myPrevParentRowsSorted.binarySearch(row) >= 0)
      return true;
    // rows of issues changed in JIRA, computed once
    if (myIssueUpdatedRows == null) {
      // Built lazily on first need, then reused for every later row in the run.
      myIssueUpdatedRows = new LongTreeSet();
      myIssueUpdatedRows.addAll(StructureQueryBuilder.begin().issueIds(mySyncData.getJiraChangedIssuesSorted()).end()
        .executeUnbuffered(myTargetForest));
    }
    if (myChangedStructureRows == null)
      myChangedStructureRows = LongListSet.setFromSortedUniqueList(mySyncData.getStructureChangedRowsSorted());
    // Touched rows go first because they grow during the run; the other two sets are fixed once
    // built.
    return intersects(childrenRows, myTouchedIssueRows) ||
      intersects(childrenRows, myIssueUpdatedRows) ||
      intersects(childrenRows, myChangedStructureRows);
  }

  private static boolean intersects(LongList children, LongSortedSet sortedSet) {
    if (sortedSet == null || sortedSet.isEmpty())
      return false;
    // Single-element shortcut avoids iterating over all children for a one-row set.
    if (sortedSet.size() == 1)
      return children.contains(sortedSet.iterator().nextValue());
    for (LongIterator child : children) {
      if (sortedSet.contains(child.value()))
        return true;
    }
    return false;
  }

  public boolean isApplicableToIssue(Issue issue) {
    if (issue == null)
      return false;
    if (myCheckProjects != null) {
      Project project = issue.getProjectObject();
      if (project == null)
        return false;
      // Compares by id; an issue with no project or type is rejected whenever that filter is on.
      if (!myCheckProjects.contains(project.getId()))
        return false;
    }
    if (myCheckTypes != null) {
      IssueType type = issue.getIssueType();
      if (type == null)
        return false;
      if (!myCheckTypes.contains(type.getId()))
        return false;
    }
    return true;
  }

  /**
   * Records issue as "updated" in order not to ignore subsequent folders.
   * <br>Always call this when
   * observing an issue in the structure that was not updated in JIRA, otherwise,
   * we won't be able to update a contained non-updated issue in a folder after a preceding updated issue.
   * <br>This is to be in line with this thing:
   * <code>preUpdateTree()</code> is called for all rows in structure, including noops.
   */
  public void touch(long rowId) {
    if (myTouchedIssueRows != null)
      myTouchedIssueRows.add(rowId);
  }

  public List<MapObject> getPerformedActions() {
    return myPerformedActions;
  }
}
