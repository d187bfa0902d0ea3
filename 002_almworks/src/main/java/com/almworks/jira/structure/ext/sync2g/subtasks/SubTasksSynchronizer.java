/*
 * Keeps rows of sub-task issues placed and ordered under the rows of their parent issues in a
 * structure forest. A full resync classifies every issue in the forest, while an incremental sync
 * starts from changed issues and widens to their parents and to those parents' sub-tasks. Both
 * paths end in doSync. That method first records sub-task rows sitting under the wrong parent,
 * then merges duplicate sub-task rows and reorders each parent's sub-task rows while collecting
 * missing ones. Finally it inserts the missing rows and relocates the orphans on the refreshed
 * forest. Settings are a "types" list of sub-task issue type IDs.
 */
package com.almworks.jira.structure.ext.sync2g.subtasks;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntProgression;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.LongFunctions;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestScanControl;
import com.almworks.jira.structure.api2g.forest.ForestScanner;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api2g.sync.IncrementalSyncData;
import com.almworks.jira.structure.api2g.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.ext.sync2g.util.MissingsRowsResolver;
import com.almworks.jira.structure.ext.sync2g.util.OrphanMoves;
import com.almworks.jira.structure.ext.sync2g.util.OrphansResolver;
import com.almworks.jira.structure.ext.sync2g.util.PossibleParentRowsFinder;
import com.almworks.jira.structure.ext.sync2g.util.SyncMigrationInternalUtil;
import com.almworks.jira.structure.ext.sync2g.util.SyncUtil;
import com.almworks.jira.structure.util.IndexedForest;
import com.almworks.jira.structure.util.IntLongestCommonSequence;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync settings live in a map under the "types" key, which holds the selected sub-task issue type
 * IDs as strings; every sync run refuses to start when that list is empty.
 */
public class SubTasksSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer {
  private final static Logger log = LoggerFactory.getLogger(SubTasksSynchronizer.class);

  /**
   * Matches issues whose type is not a sub-task type; both sync paths use it to decide which
   * issues may act as parents.
   */
  static final Query NON_SUBTASKS_QUERY = JqlQueryBuilder.newBuilder().where().not().issueTypeIsSubtask().buildQuery();

  private final ItemResolver myItemResolver;
  private final SubTaskManager mySubTaskManager;
  private final ConstantsManager myConstantsManager;
  private final StructurePluginHelper myHelper;

  public SubTasksSynchronizer(StructureServices structureServices, RowManager rowManager, SyncAuditLog auditLog, ItemResolver itemResolver, SubTaskManager subTaskManager, ConstantsManager constantsManager, StructurePluginHelper helper) {
    super(structureServices, rowManager, auditLog);
    myItemResolver = itemResolver;
    mySubTaskManager = subTaskManager;
    myConstantsManager = constantsManager;
    myHelper = helper;
  }

  public String toString() {
    return "SubTasksSynchronizer";
  }

  /**
   * Depends on Jira's global sub-task setting, so the synchronizer disappears when sub-tasks are
   * switched off.
   */
  public boolean isAvailable() {
    return mySubTaskManager.isSubTasksEnabled();
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  public Collection<IssueType> getAllSubtaskTypes() {
    return myConstantsManager.getSubTaskIssueTypeObjects();
  }

  @Nullable
  public String getConfigDescription(@Nullable Object paramsObj) {
    // A missing or non-map parameter object gives an empty description instead of an error.
    MapObject paramsMap = parametersAsMapObject(paramsObj);
    if (paramsMap == null)
      return "";
    StringBuilder sb = new StringBuilder();
    Iterator<String> prefix = Util.COMMA_SEPARATOR.iterator();
    final I18nHelper i18n = getDescriptor().getI18nBean();
    // Only IDs that still name an existing sub-task type are listed, and they follow
    // getSubTaskTypes' order; each translated name is preceded by the next value from
    // Util.COMMA_SEPARATOR.
    for (final IssueType type : getSubTaskTypes(paramsMap.getStringList("types"))) {
      sb.append(prefix.next()).append(type.getNameTranslation(i18n));
    }
    return getText("s.sync.subtasks.name", sb.toString());
  }

  /**
   * Filters Jira's sub-task issue types down to those whose ID appears in the list, so the result
   * follows the constants manager's order and unknown IDs are dropped silently. Null, empty, or no
   * defined sub-task types gives an empty set.
   */
  private Iterable<IssueType> getSubTaskTypes(List<String> subTaskTypeIds) {
    if (subTaskTypeIds == null || subTaskTypeIds.isEmpty())
      return Collections.emptySet();
    final Collection<IssueType> issueTypes = myConstantsManager.getSubTaskIssueTypeObjects();
    if (issueTypes.isEmpty())
      return Collections.emptySet();
    return La.inCollection(subTaskTypeIds).apply(JiraFunc.ISSUECONSTANT_ID).filterIterable(issueTypes);
  }

  @Nullable
  public List<String> getConfigDescriptionDetails(@Nullable Object parameters) {
    return Collections.emptyList();
  }

  @Nullable
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    final String typeIdsString = StructureUtil.getSingleParameter(formParameters, "types");
    // The form's comma-separated "types" field is split into trimmed IDs.
    final ArrayList<String> typeIdsList = Util.splitTrim(typeIdsString, ",", new ArrayList<String>());
    // The form is rejected only when no ID matches a sub-task type; the raw list is stored, so for
    // "10, 99" where only 10 exists, both "10" and "99" are kept.
    if (Iterables.isEmpty(getSubTaskTypes(typeIdsList))) {
      action.addError("types", getDescriptor().getI18nBean().getText("s.sync.subtasks.error.type"));
      return null;
    }
    return ImmutableMap.<String, Object>of("types", typeIdsList);
  }

  public void addFormParameters(@Nullable Object syncParams, @NotNull Map<String, Object> formParams) {
    final List<String> types = parametersAsNNMapObject(syncParams).getStringList("types");
    // Rebuilds the comma-separated form field from stored settings, the reverse of
    // buildParametersFromForm.
    if (!types.isEmpty())
      formParams.put("types", Joiner.on(",").join(types));
  }

  @Nullable
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    return ImmutableList.of(getText("s.sync.subtasks.effect.add"), getText("s.sync.subtasks.effect.move"));
  }

  @NotNull
  @Override
  public SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull UpdatableForestSource ufs) throws StructureException {
    if (!verifyStructureEditPermissions(instance.getStructureId()))
      return failure("cannot edit structure");

    // Throws INVALID_PARAMETER before any forest work when no type is configured.
    final List<String> subTaskTypes = startSync(instance);
    final List<IssueType> subTaskTypeObjects = Lists.newArrayList(getSubTaskTypes(subTaskTypes));
    final Query subTasksQuery = createSubTasksQuery(subTaskTypes);
    final Forest forest = ufs.getLatest().getForest();
    final RowIssueCache rowIssueCache = new RowIssueCache(myRowManager);
    // Collects every issue ID found in the current forest; the list is sorted and deduplicated
    // before it goes to matchIssuesSorted.
    final LongArray issuesInStructure = rowIssueCache.collectIssueIds(forest.getRows().iterator(), new LongArray());
    issuesInStructure.sortUnique();
    final LongOpenHashSet subTasks = new LongOpenHashSet();
    final LongOpenHashSet parents = new LongOpenHashSet();
    try {
      // Splits the forest's issues into sub-tasks of the selected types and non-sub-tasks; a
      // search failure is rethrown as SEARCH_ERROR.
      myHelper.matchIssuesSorted(issuesInStructure, subTasksQuery, true, subTasks);
      myHelper.matchIssuesSorted(issuesInStructure, NON_SUBTASKS_QUERY, true, parents);
    } catch (SearchException e) {
      throw StructureError.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
    }

    doSync(subTaskTypeObjects, ufs, forest, rowIssueCache, subTasks, parents);
    return success(Collections.<String>emptyList());
  }

  @NotNull
  @Override
  public SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data, @NotNull UpdatableForestSource ufs) throws StructureException {
    if (!verifyStructureEditPermissions(instance.getStructureId()))
      return failure("cannot edit structure");

    final List<String> subTaskTypes = startSync(instance);
    final List<IssueType> subTaskTypeObjects = Lists.newArrayList(getSubTaskTypes(subTaskTypes));
    final Query subTasksQuery = createSubTasksQuery(subTaskTypes);
    final Forest forest = ufs.getLatest().getForest();
    final RowIssueCache rowIssueCache = new RowIssueCache(myRowManager);
    final LongList jiraChangedIssues = data.getJiraChangedIssuesSorted();
    final LongList structureChangedIssues = data.getStructureChangedIssuesSorted();
    // Only issues changed in Jira or in the structure are examined, merged into one sorted,
    // duplicate-free list.
    final LongList changedIssues = LongCollections.unionSortedUnique(jiraChangedIssues, structureChangedIssues);
    final LongChainHashSet subTasks = new LongChainHashSet();
    final LongChainHashSet parents = new LongChainHashSet();
    try {
      myHelper.matchIssuesSorted(changedIssues, subTasksQuery, true, subTasks);
      myHelper.matchIssuesSorted(changedIssues, NON_SUBTASKS_QUERY, true, parents);
    } catch (SearchException e) {
      throw StructureError.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
    }
    // Parents are widened first so the next line can pull in every sibling of a changed sub-task;
    // otherwise a single changed sub-task could not be reordered against unchanged siblings.
    parents.addAll(findAllParents(subTasks));
    subTasks.addAll(findAllSubtasks(subTaskTypeObjects, parents));
    doSync(subTaskTypeObjects, ufs, forest, rowIssueCache, subTasks, parents);
    return success(Collections.<String>emptyList());
  }

  @NotNull
  public LongSet findAllParents(@NotNull LongSet subTasks) {
    LongChainHashSet parents = new LongChainHashSet();
    for (LongIterator st : subTasks) {
      long x = getParentIssue(st.value());
      if (x != 0)
        parents.add(x);
    }
    return parents;
  }

  @NotNull
  public LongSet findAllSubtasks(@Nullable Collection<IssueType> subTaskTypeObjects, @NotNull LongSet parents) {
    // The buffer is reused across parents because getSubTasks clears it on each call.
    LongArray subTasksBuffer = new LongArray();
    LongOpenHashSet subtasks = new LongOpenHashSet();
    for (LongIterator p : parents) {
      getSubTasks(p.value(), subTaskTypeObjects, subTasksBuffer);
      subtasks.addAll(subTasksBuffer);
    }
    return subtasks;
  }

  @NotNull
  private List<String> startSync(@NotNull SyncInstance instance) throws StructureException {
    // Routes SyncLogger output through this class's logger for the run that follows.
    SyncLogger.get().setLogger(log);
    final List<String> subTaskTypes = parametersAsNNMapObject(instance.getParameters()).getStringList("types");
    if (subTaskTypes.isEmpty())
      throw StructureError.INVALID_PARAMETER.withMessage("invalid parameters: no sub-task types selected");
    return subTaskTypes;
  }

  static Query createSubTasksQuery(List<String> subTaskTypes) {
    // Builds a JQL "issuetype in (...)" condition from the configured type IDs.
    return JqlQueryBuilder.newBuilder().where().issueType(subTaskTypes.toArray(new String[subTaskTypes.size()])).buildQuery();
  }

  public void doSync(@Nullable Collection<IssueType> subTaskTypeObjects, @NotNull UpdatableForestSource ufs, Forest forest, RowIssueCache rowIssueCache, LongSet subTasks, LongSet parents) throws StructureException
  {
    SyncLogger slog = SyncLogger.get();
    slog.debug("sync start", subTaskTypeObjects, "parents:", parents, "subTasks:", subTasks);
    IndexedForest fi = new IndexedForest(forest);
    // Orphans are detected on an index built from the forest as it was before reordering, merging
    // or insertion.
    OrphanMoves orphanMoves = moveOrphanedChildrenRows(fi, rowIssueCache, subTasks);
    LongObjMap<LongParallelList> missings = orderSubTaskRowsUnderParentRows(ufs, forest, rowIssueCache, parents, subTaskTypeObjects);
    /* fill missing */
    new MissingsRowsResolver(myItemResolver, ufs, missings, orphanMoves).fillMissing();
    /* move orphans */
    slog.setPrefix("[moveOrphans]");
    // Earlier steps changed the structure through ufs, so the latest forest is fetched again
    // before orphans are resolved against current rows.
    forest = ufs.getLatest().getForest();
    new OrphansResolver(myRowManager, ufs, forest, rowIssueCache, orphanMoves).moveOrphans();
  }

  /**
   * Walks the forest in order while keeping a stack of ancestor issue IDs. Each selected sub-task
   * whose immediate parent row does not hold its real parent issue is recorded in OrphanMoves,
   * together with up to two candidate rows of that parent issue.
   */
  private OrphanMoves moveOrphanedChildrenRows(IndexedForest forest, RowIssueCache rowIssueCache, LongSet subTasks)
  {
    final PossibleParentRowsFinder moveResolver = new PossibleParentRowsFinder();
    OrphanMoves m = new OrphanMoves();
    final long[] targetRxs = new long[2];
    final SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;
    if (debugLog != null)
      debugLog.setPrefix("[moveOrphanedChildrenRows]");
    // parents[d] is nearest preceding issue ID of issue at depth d
    final LongArray parents = new LongArray();
    long prevIssue = 0;
    final int n = forest.size();
    for(int i = 0; i < n; i++) {
      final long ry = forest.row(i);
      final long y = rowIssueCache.getIssueId(ry);
      final int depth = forest.depth(i);
      final int lastDepth = parents.size();
      // Depth rises by at most one per row, so pushing one entry keeps the stack in step. For rows
      // A(0), B(1), C(2), D(1) the stack is [A] at B and [A,B] at C; at D, removeRange(1,2) leaves
      // [A].
      if (depth > lastDepth)
        parents.add(prevIssue);
      else if (depth == lastDepth)
        ; // no-op
      else
        parents.removeRange(depth, lastDepth);
      // Rows without an issue still push 0, so their children see 0 as their parent and count as
      // orphaned.
      prevIssue = y;
      if (y == 0 || !subTasks.contains(y))
        continue;
      final long x = getParentIssue(y);
      // Sub-tasks whose parent cannot be read are left where they are.
      if (x == 0)
        continue;
      if (!parents.isEmpty() && parents.getLast(0) == x) {
        // y is under its real parent, not orphaned
        if (debugLog != null)
          debugLog.debug("row", ry, "@" + i, "for", debugLog.issue(y), "is not orphaned");
        continue;
      }
      final int subtreeEnd = forest.subtreeEnd(i);
      // Candidate rows of parent issue x are searched around position i; a 0 in either slot means
      // no candidate.
      long[] rxs = moveResolver.find(i, x, y, n, subtreeEnd, rowIssueCache, forest);
      long rx1 = rxs[0];
      long rx2 = rxs[1];
      if (rx1 != 0)
        m.addToX(rx1, y, ry);
      if (rx2 != 0)
        m.addToX(rx2, y, ry);
      // The orphan row itself is recorded for moving only when a first candidate exists; a second
      // candidate alone only registers the row under addToX.
      if (rx1 != 0) {
        // row y is orphaned: remember the rows it should be placed under
        targetRxs[0] = rx1;
        targetRxs[1] = rx2;
        m.y.put(ry, targetRxs);
      }
    }
    if (debugLog != null)
      debugLog.debug("orphanMoves:", m.x.isEmpty() ? "<empty>" : "\n" + m);
    return m;
  }

  /**
   * Returns 0 for input 0, or for an issue that getIssueError reports, logging a warning.
   * Otherwise it returns the parent ID passed through StructureUtil.nnl; callers treat 0 as having
   * no parent.
   */
  private long getParentIssue(long y) {
    if (y == 0) return 0;
    MutableIssue issue = myHelper.getIssueManager().getIssueObject(y);
    StructureError issueError = myHelper.getIssueError(issue, false);
    if (issueError != null) {
      SyncLogger.get().warn("cannot get parent for", SyncLogger.get().issue(y), ":", issueError);
      return 0;
    }
    return StructureUtil.nnl(issue.getParentId());
  }

  /**
   * @return missing sub-tasks data. Key = row under which to place sub-tasks, Values = flat arrays of [subTask-id, subTask-row-before, ...]
   */
  private LongObjMap<LongParallelList> orderSubTaskRowsUnderParentRows(final UpdatableForestSource ufs, Forest forest, final RowIssueCache rowIssueCache, final LongSet parents, final Collection<IssueType> subTaskTypes) {

    // Keyed by parent row, this map holds only parent rows that lack a row for at least one of
    // their sub-tasks.
    final WritableLongObjMap<LongParallelList> missing = new LongObjHppcOpenHashMap<LongParallelList>();
    // Scratch pair of sub-task ID and the row to insert after, filled for each missing entry.
    final long[] missingSubTaskData = new long[2];

    final SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;
    SyncLogger.get().setPrefix("[orderSubTaskRowsUnderParentRows]");

    // The scratch arrays below are reused for every parent row. subTasks holds sorted IDs, and
    // subTasksPerm maps each sorted slot to the sub-task's position in Jira order.
    // firstSubTaskRowIdxsSt gives, by Jira position, the forest index of that sub-task's first
    // child row or -1. firstSubTaskRowIdxsFo lists those same indices in forest order.
    final LongArray subTasks = new LongArray();
    final IntArray subTasksPerm = new IntArray();
    final IntArray firstSubTaskRowIdxsSt = new IntArray();
    final IntArray firstSubTaskRowIdxsFo = new IntArray();

    // acceptRow cannot throw checked exceptions, so StructureException is wrapped in
    // StructureRuntimeException inside the scan.
    forest.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rx) {
        try {
          process(control.getIndex(), rx);
        } catch (StructureException e) {
          throw new StructureRuntimeException(e);
        }
      }

      private void process(int rxi, final long rx) throws StructureException {
        final long x = rowIssueCache.getIssueId(rx);
        // Only rows whose issue is in the parents set are processed; this includes 0 for rows
        // without an issue only if the set contains 0.
        if (!parents.contains(x))
          return;
        getSubTasks(x, subTaskTypes, subTasks);
        if (subTasks.isEmpty())
          return;
        final int k = subTasks.size();
        subTasksPerm.clear();
        subTasksPerm.addAll(IntProgression.range(0, k));
        // Sorts the IDs while swapping subTasksPerm in step, so each sorted slot remembers its
        // original position. For Jira order [30,10,20], subTasks becomes [10,20,30] and perm
        // becomes [1,2,0].
        IntegersUtils.quicksort(k, LongFunctions.comparator(subTasks), new IntIntProcedure() {
          @Override
          public void invoke(int i, int j) {
            subTasks.swap(i, j);
            subTasksPerm.swap(i, j);
          }
        });
        firstSubTaskRowIdxsSt.clear();
        // Every sub-task starts as having no row (-1) until a matching child row is found.
        firstSubTaskRowIdxsSt.insertMultiple(0, -1, k);
        firstSubTaskRowIdxsFo.clear();
        for(IntIterator ryIdxIt : forest.getChildrenIndicesIterator(rxi)) {
          int ryIdx = ryIdxIt.value();
          long ry = forest.getRow(ryIdx);
          long y = rowIssueCache.getIssueId(ry);
          if (y == 0)
            continue;
          // Child rows whose issue is not a selected sub-task of x are ignored; a hit is mapped
          // back to Jira position, so issue 20 at sorted slot 1 becomes position 2.
          int si = subTasks.binarySearch(y);
          if (si < 0)
            continue;
          si = subTasksPerm.get(si);
          int ry0Idx = firstSubTaskRowIdxsSt.get(si);
          // The first child row for each sub-task is kept, and later duplicate rows under the same
          // parent are merged into it.
          if (ry0Idx < 0) {
            firstSubTaskRowIdxsSt.set(si, ryIdx);
            firstSubTaskRowIdxsFo.add(ryIdx);
          } else {
            final long ry0 = forest.getRow(ry0Idx);
            if (debugLog != null)
              debugLog.debug("merge/move", debugLog.row(ry), "->", debugLog.row(ry0));
            SyncUtil.merge(ufs, myRowManager, ry, ry0);
          }
        }
        if (debugLog != null)
          debugState(rx);

        // -1 entries never match, so the longest common sequence covers only first rows already in
        // the right relative order. Its length equals k only when every sub-task has a row and the
        // rows are already ordered.
        IntList lcsIdxs = IntLongestCommonSequence.getLCS(firstSubTaskRowIdxsSt, firstSubTaskRowIdxsFo);
        if (lcsIdxs.size() == k) // i.e. perfect order already
          return;
        // Inverting the permutation makes subTasksPerm.get(i) the sorted slot of the i-th sub-task
        // in Jira order; [1,2,0] becomes [2,0,1], so position 0 yields ID 30.
        IntegersUtils.reversePerm(subTasksPerm);

        LongParallelList rxMissing = null;
        final IntIterator lcsIdxsIt = lcsIdxs.iterator();
        // The iterator is placed on the first in-order row, and the loop below advances it each
        // time that row is reached.
        if (lcsIdxsIt.hasNext())
          lcsIdxsIt.next();
        // Rows outside the common sequence are moved, and missing sub-tasks are queued. With rows
        // 30@12, 10@10, 20@11, St is [12,10,11] and the sequence is [10,11], so only row 12 moves,
        // to the front, and the other two match and advance the iterator.
        for(int i = 0; i < k; ++i) {
          int ryIdx = firstSubTaskRowIdxsSt.get(i);
          if (ryIdx < 0) {
            missingSubTaskData[0] = subTasks.get(subTasksPerm.get(i));
            // The anchor is the row of the nearest earlier sub-task in Jira order that has a row;
            // 0 means the new row goes first.
            int afterIdx = prevNonNegative(firstSubTaskRowIdxsSt, i);
            missingSubTaskData[1] = afterIdx >= 0 ? forest.getRow(afterIdx) : 0;
            if (rxMissing == null)
              rxMissing = new LongParallelList(new LongArray(), 2);
            rxMissing.add(missingSubTaskData);
          } else if (ryIdx != lcsIdxsIt.value()) {
            long row = forest.getRow(ryIdx);
            int afterIdx = prevNonNegative(firstSubTaskRowIdxsSt, i);
            long after = afterIdx >= 0 ? forest.getRow(afterIdx) : 0;
            if (debugLog != null)
              debugLog.debug("move", debugLog.row(row), "->", debugLog.row(rx), "|", debugLog.row(after));
            // The row is moved under rx right after the anchor row, or first when the anchor is 0.
            SyncUtil.move(ufs, new LongList.Single(row), rx, after, null);
          } else if (lcsIdxsIt.hasNext()) {
            lcsIdxsIt.next();
          }
        }
        if (rxMissing != null)
          missing.put(rx, rxMissing);
      }

      private void debugState(long rx) {
        StringBuilder sb = new StringBuilder("rx: ").append(rx);
        LongCollections.append(sb.append(" subTasks: "), subTasks);
        IntCollections.append(sb.append(" subTasksPerm: "), subTasksPerm);
        IntCollections.append(sb.append(" firstSubTaskRowIdxsSt: "), firstSubTaskRowIdxsSt);
        IntCollections.append(sb.append(" firstSubTaskRowIdxsFo: "), firstSubTaskRowIdxsFo);
        assert debugLog != null;
        debugLog.debug(sb.toString());
      }
    });
    if (debugLog != null)
      debugLog.debug("missings:", missing.isEmpty() ? "<empty>" : "\n" + MissingsRowsResolver.debugMissings(missing));
    return missing;
  }

  /**
   * Clears ys first, so an unreadable parent yields an empty list, and that problem is logged only
   * at debug level. Null types keeps every sub-task, and IDs come out in getSubTaskObjects order.
   */
  private void getSubTasks(long x, @Nullable Collection<IssueType> types, @NotNull LongArray ys) {
    ys.clear();
    MutableIssue issue = myHelper.getIssueManager().getIssueObject(x);
    StructureError issueError = myHelper.getIssueError(issue, false);
    if (issueError != null) {
      if (log.isDebugEnabled())
        SyncLogger.get().debug("parent issue", SyncLogger.get().issue(x), "problem:", issueError);
      return;
    }
    final Collection<Issue> subTasks = issue.getSubTaskObjects();
    ys.ensureCapacity(subTasks.size() / 2);
    for(Issue y : subTasks) {
      if (types != null && !types.contains(y.getIssueTypeObject()))
        continue;
      ys.add(y.getId());
    }
  }

  /**
   * Returns the value, not the index, of the nearest non-negative entry strictly before i, or -1
   * if there is none; for [-1,7,-1] with i=2 it returns 7.
   */
  private static int prevNonNegative(IntList list, int i) {
    i--;
    for(; i >= 0; --i) {
      final int v = list.get(i);
      if (v >= 0)
        return v;
    }
    return -1;
  }

  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    // Reads the serialized older settings into Structure2xSubtasksSyncParams, then converts its
    // comma-separated type string into the same "types" list that buildParametersFromForm
    // produces.
    final Structure2xSubtasksSyncParams oldParameters = SyncMigrationInternalUtil.restoreStructure2xParameters(params, Structure2xSubtasksSyncParams.class, "com.almworks.jira.structure.ext.sync.subtasks.SubtasksSyncParams");
    String oldSubtaskTypes = oldParameters.getSubtaskTypes();
    return ImmutableMap.<String, Object>of("types", Util.splitTrim(oldSubtaskTypes, ",", new ArrayList<String>()));
  }
}
