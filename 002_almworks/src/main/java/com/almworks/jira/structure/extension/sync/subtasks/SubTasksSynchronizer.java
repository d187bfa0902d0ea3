/*
 * Keeps the rows of selected sub-task types placed under the rows of their Jira parent issues in a
 * structure forest, and keeps them in the order Jira lists them. A full resync searches every
 * issue in the forest, while an incremental sync searches only changed issues and then widens that
 * set to their parents and those parents' sub-tasks. Both feed one shared pass in three steps.
 * First it records sub-task rows that sit away from their parent's row, along with candidate
 * target rows. Next, under each parent row, it merges duplicate sub-task rows, reorders them to
 * Jira order and notes absent ones. Finally MissingsRowsResolver adds the absent rows and
 * OrphansResolver moves the recorded rows, working on the forest as re-read after the earlier
 * edits.
 */
package com.almworks.jira.structure.extension.sync.subtasks;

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
import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.extension.sync.MissingsRowsResolver;
import com.almworks.jira.structure.extension.sync.OrphanMoves;
import com.almworks.jira.structure.extension.sync.OrphansResolver;
import com.almworks.jira.structure.extension.sync.PossibleParentRowsFinder;
import com.almworks.jira.structure.extension.sync.SyncMigrationInternalUtil;
import com.almworks.jira.structure.extension.sync.SyncUtil;
import com.almworks.jira.structure.util.IntLongestCommonSequence;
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
 * Synchronizer configured by one parameter, a list of sub-task issue type ids under the key
 * "types"; parameters saved in the 2.x format are converted to the same shape by
 * migrateParameters.
 */
public class SubTasksSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer {
  private static final Logger log = LoggerFactory.getLogger(SubTasksSynchronizer.class);

  private final ItemResolver myItemResolver;
  private final SubTaskManager mySubTaskManager;
  private final ConstantsManager myConstantsManager;
  private final StructurePluginHelper myHelper;

  public SubTasksSynchronizer(StructureComponents c, ItemResolver iResolver, SubTaskManager sm, ConstantsManager cm, StructurePluginHelper helper) {
    super(c);
    myItemResolver = iResolver;
    mySubTaskManager = sm;
    myConstantsManager = cm;
    myHelper = helper;
  }

  public String toString() {
    return "SubTasksSynchronizer";
  }

  /**
   * Reports the synchronizer as usable only while Jira has sub-tasks enabled.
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

  /**
   * Builds the description from the translated names of the configured types that still exist in
   * Jira, with the prefix iterator supplying the separator before each name; an empty string is
   * returned when the parameters cannot be read as a map.
   */
  public @Nullable String getConfigDescription(@Nullable Object paramsObj) {
    MapObject params = parametersAsMapObject(paramsObj);
    if (params == null)
      return "";
    StringBuilder sb = new StringBuilder();
    Iterator<String> prefix = Util.COMMA_SEPARATOR.iterator();
    I18nHelper i18n = getDescriptor().getI18nBean();
    for (IssueType type : getSubTaskTypes(params.getStringList("types")))
      sb.append(prefix.next()).append(type.getNameTranslation(i18n));
    return getText("s.sync.subtasks.name", sb.toString());
  }

  /**
   * Filters Jira's own sub-task types down to those whose id appears in the given list, so unknown
   * ids are dropped and the result follows Jira's order, not the list's; a null or empty list, or
   * no sub-task types in Jira, gives an empty result.
   */
  private Iterable<IssueType> getSubTaskTypes(List<String> subTaskTypeIds) {
    if (subTaskTypeIds == null || subTaskTypeIds.isEmpty())
      return Collections.emptySet();
    Collection<IssueType> issueTypes = myConstantsManager.getSubTaskIssueTypeObjects();
    if (issueTypes.isEmpty())
      return Collections.emptySet();
    return La.inCollection(subTaskTypeIds).apply(JiraFunc.ISSUECONSTANT_ID).filterIterable(issueTypes);
  }

  public @Nullable List<String> getConfigDescriptionDetails(@Nullable Object parameters) {
    return Collections.emptyList();
  }

  @Override
  public @Nullable Map<String, Object> buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    // The form sends the type ids as one comma-separated string, which is split and trimmed here.
    String typeIdsString = StructureUtil.getSingleParameter(formParameters, "types");
    ArrayList<String> typeIdsList = Util.splitTrim(typeIdsString, ",", new ArrayList<String>());
    // The form is rejected, with an error on the "types" field and a null result, only when none
    // of the ids is a known sub-task type; the stored list keeps every id given, including unknown
    // ones.
    if (Iterables.isEmpty(getSubTaskTypes(typeIdsList))) {
      action.addError("types", getDescriptor().getI18nBean().getText("s.sync.subtasks.error.type"));
      return null;
    }
    return ImmutableMap.of("types", typeIdsList);
  }

  /**
   * Joins the stored ids back into the same comma-separated form that buildParametersFromForm
   * splits.
   */
  public void addFormParameters(@Nullable Object syncParams, @NotNull Map<String, Object> formParams) {
    List<String> types = parametersAsNNMapObject(syncParams).getStringList("types");
    if (!types.isEmpty())
      formParams.put("types", Joiner.on(",").join(types));
  }

  public @Nullable List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    return ImmutableList.of(getText("s.sync.subtasks.effect.add"), getText("s.sync.subtasks.effect.move"));
  }

  @NotNull
  public AbstractSynchronizer.SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull ForestSource ufs) throws StructureException {
    if (!verifyStructureEditPermissions(instance.getStructureId()))
      return failure("cannot edit structure");

    final List<String> subTaskTypes = startSync(instance);
    final List<IssueType> subTaskTypeObjects = Lists.newArrayList(getSubTaskTypes(subTaskTypes));
    final Query subTasksQuery = createSubTasksQuery(subTaskTypes);

    Forest forest = ufs.getLatest().getForest();
    RowIssueCache rowIssueCache = new RowIssueCache(myRowManager);
    LongArray issuesInStructure = rowIssueCache.collectIssueIds(forest.getRows().iterator(), new LongArray());
    // One issue can occupy several rows, so the id list is sorted and de-duplicated before it is
    // handed to matchIssuesSorted.
    issuesInStructure.sortUnique();
    LongOpenHashSet subTasks = new LongOpenHashSet();
    LongOpenHashSet parents = new LongOpenHashSet();
    try {
      myHelper.matchIssuesSorted(issuesInStructure, subTasksQuery, true, subTasks);
      myHelper.matchIssuesSorted(issuesInStructure, Util.getNotSubtaskQuery(myConstantsManager), true, parents);
    } catch (SearchException e) {
      // A failed search aborts the sync with an internal error instead of running on partial sets.
      throw InternalErrors.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
    }
    doSync(subTaskTypeObjects, ufs, forest, rowIssueCache, subTasks, parents);
    return success(Collections.<String>emptyList());
  }

  @NotNull
  @Override
  public AbstractSynchronizer.SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data, @NotNull ForestSource ufs) throws StructureException {
    if (!verifyStructureEditPermissions(instance.getStructureId()))
      return failure("cannot edit structure");

    final List<String> subTaskTypes = startSync(instance);
    final List<IssueType> subTaskTypeObjects = Lists.newArrayList(getSubTaskTypes(subTaskTypes));
    final Query subTasksQuery = createSubTasksQuery(subTaskTypes);

    Forest forest = ufs.getLatest().getForest();
    final RowIssueCache rowIssueCache = new RowIssueCache(myRowManager);
    LongList changedIssues = LongCollections.unionSortedUnique(data.getJiraChangedIssuesSorted(), data.getStructureChangedIssuesSorted());
    final LongChainHashSet subTasks = new LongChainHashSet();
    final LongChainHashSet parents = new LongChainHashSet();
    try {
      myHelper.matchIssuesSorted(changedIssues, subTasksQuery, true, subTasks);
      myHelper.matchIssuesSorted(changedIssues, Util.getNotSubtaskQuery(myConstantsManager), true, parents);
    } catch (SearchException e) {
      throw InternalErrors.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
    }
    // Parents are widened before sub-tasks so that findAllSubtasks also covers the parents of
    // changed sub-tasks; a changed sub-task therefore brings in all its siblings of the configured
    // types, which the reordering step needs to compare positions.
    parents.addAll(findAllParents(subTasks));
    subTasks.addAll(findAllSubtasks(subTaskTypeObjects, parents));
    doSync(subTaskTypeObjects, ufs, forest, rowIssueCache, subTasks, parents);
    return success(Collections.<String>emptyList());
  }

  @NotNull
  public LongSet findAllParents(@NotNull LongSet subTasks) {
    LongChainHashSet parents = new LongChainHashSet();
    for (LongIterator subTask : subTasks) {
      long parent = getParentIssue(subTask.value());
      if (parent != 0) {
        parents.add(parent);
      }
    }
    return parents;
  }

  @NotNull
  public LongSet findAllSubtasks(@Nullable Collection<IssueType> subTaskTypeObjects, @NotNull LongSet parents) {
    LongArray subTasksBuffer = new LongArray();
    LongOpenHashSet subtasks = new LongOpenHashSet();
    for (LongIterator parent : parents) {
      getSubTasks(parent.value(), subTaskTypeObjects, subTasksBuffer);
      subtasks.addAll(subTasksBuffer);
    }
    return subtasks;
  }

  @NotNull
  private List<String> startSync(@NotNull SyncInstance instance) throws StructureException {
    SyncLogger.get().setLogger(log);
    List<String> subTaskTypes = parametersAsNNMapObject(instance.getParameters()).getStringList("types");
    if (subTaskTypes.isEmpty()) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("invalid parameters: no sub-task types selected");
    }
    return subTaskTypes;
  }

  /**
   * JQL query matching issues whose type is any of the given type ids.
   */
  static Query createSubTasksQuery(List<String> subTaskTypes) {
    return JqlQueryBuilder.newBuilder().where().issueType(subTaskTypes.toArray(new String[subTaskTypes.size()])).buildQuery();
  }

  /**
   * The three steps must run in this order: orphan moves are computed on the unchanged forest,
   * then reordering and filling edit the structure through ufs, and MissingsRowsResolver also
   * receives the orphan moves.
   */
  public void doSync(@Nullable Collection<IssueType> subTaskTypeObjects, @NotNull ForestSource ufs, Forest forest, RowIssueCache rowIssueCache, LongSet subTasks, LongSet parents) throws StructureException {

    SyncLogger slog = SyncLogger.get();
    slog.debug("sync start", subTaskTypeObjects, "parents:", parents, "subTasks:", subTasks);

    IndexedForest fi = new IndexedForest(forest);
    OrphanMoves orphanMoves = moveOrphanedChildrenRows(fi, rowIssueCache, subTasks);
    LongObjMap<LongParallelList> missings = orderSubTaskRowsUnderParentRows(ufs, forest, rowIssueCache, parents, subTaskTypeObjects);
    new MissingsRowsResolver(myItemResolver, ufs, missings, orphanMoves).fillMissing();
    slog.setPrefix("[moveOrphans]");
    // The forest is fetched again because the merges, moves and insertions above changed it, and
    // OrphansResolver must work on the current rows.
    forest = ufs.getLatest().getForest();
    new OrphansResolver(myRowManager, ufs, forest, rowIssueCache, orphanMoves).moveOrphans();
  }

  /**
   * Walks the forest once in row order, keeping in parents the issue id of each ancestor row, one
   * entry per depth level. For rows A(0), B(1), C(2), D(1), the list is [A] at B, [A, B] at C, and
   * back to [A] at D after removing the range from depth 1 to 2.
   */
  private OrphanMoves moveOrphanedChildrenRows(IndexedForest forest, RowIssueCache rowIssueCache, LongSet subTasks) {
    PossibleParentRowsFinder moveResolver = new PossibleParentRowsFinder();
    OrphanMoves m = new OrphanMoves();
    long[] targetRxs = new long[2];
    SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;
    if (debugLog != null) debugLog.setPrefix("[moveOrphanedChildrenRows]");
    LongArray parents = new LongArray();
    long prevIssue = 0;
    int n = forest.size();
    for (int i = 0; i < n; i++) {
      long ry = forest.row(i);
      long y = rowIssueCache.getIssueId(ry);
      int depth = forest.depth(i);
      int lastDepth = parents.size();
      // Depth can only grow by one from one row to the next, so pushing the previous row's issue
      // is enough to extend the ancestor list.
      if (depth > lastDepth) {
        parents.add(prevIssue);
      } else if (depth != lastDepth) {
        parents.removeRange(depth, lastDepth);
      }
      // prevIssue is updated before the skip below so that rows which are not sub-tasks, or carry
      // no issue, still keep the ancestor list correct.
      prevIssue = y;
      if (y == 0 || !subTasks.contains(y))
        continue;
      long x = getParentIssue(y);
      if (x == 0)
        continue;
      // A sub-task row counts as in place only when its direct parent row holds its Jira parent; a
      // row nested deeper under that parent is still treated as orphaned.
      if (!parents.isEmpty() && parents.getLast(0) == x) {
        if (debugLog != null) debugLog.debug("row", ry, "@" + i, "for", debugLog.issue(y), "is not orphaned");
        continue;
      }
      int subtreeEnd = forest.subtreeEnd(i);
      // The finder returns two candidate parent rows, with zero meaning no candidate; each
      // candidate that exists is recorded under that row.
      long[] rxs = moveResolver.find(i, x, y, n, subtreeEnd, rowIssueCache, forest);
      long rx1 = rxs[0];
      long rx2 = rxs[1];
      if (rx1 != 0)
        m.addToX(rx1, y, ry);
      if (rx2 != 0)
        m.addToX(rx2, y, ry);
      // The sub-task row's target pair is stored in m.y only when a first candidate exists.
      if (rx1 != 0) {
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
   * Returns the Jira parent id of an issue, or 0 for a zero id or an issue that reports an error,
   * logging a warning in the error case.
   */
  private long getParentIssue(long y) {
    if (y == 0)
      return 0;
    MutableIssue issue = myHelper.getIssueManager().getIssueObject(y);
    StructureError issueError = myHelper.getIssueError(issue, false);
    if (issueError != null) {
      SyncLogger.get().warn("cannot get parent for", SyncLogger.get().issue(y), ":", issueError);
      return 0;
    }
    return StructureUtil.nnl(issue.getParentId());
  }

  /**
   * For each row holding a parent issue, compares its child rows with the Jira sub-task list and
   * merges, moves or records rows so that the first row of each sub-task follows Jira order.
   * Absent sub-tasks are returned per parent row as pairs of issue id and the row to insert after,
   * with 0 meaning first.
   */
  private LongObjMap<LongParallelList> orderSubTaskRowsUnderParentRows(final ForestSource ufs, Forest forest, final RowIssueCache rowIssueCache, final LongSet parents, final Collection<IssueType> subTaskTypes) {
    final WritableLongObjMap<LongParallelList> missing = new LongObjHppcOpenHashMap<LongParallelList>();
    final long[] missingSubTaskData = new long[2];
    final SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;
    SyncLogger.get().setPrefix("[orderSubTaskRowsUnderParentRows]");
    final LongArray subTasks = new LongArray();
    final IntArray subTasksPerm = new IntArray();
    final IntArray firstSubTaskRowIdxsSt = new IntArray();
    final IntArray firstSubTaskRowIdxsFo = new IntArray();
    forest.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rx) {
        try {
          process(control.getIndex(), rx);
        } catch (StructureException e) {
          // ForestScanner cannot throw checked exceptions, so StructureException is wrapped to
          // escape the scan.
          throw new StructureRuntimeException(e);
        }
      }

      private void process(int rxi, long rx) throws StructureException {
        long x = rowIssueCache.getIssueId(rx);
        if (!parents.contains(x))
          return;
        getSubTasks(x, subTaskTypes, subTasks);
        if (subTasks.isEmpty())
          return;
        // subTasks is sorted for binary search, and subTasksPerm is swapped alongside it, so that
        // subTasksPerm[sorted position] gives the sub-task's index in Jira order.
        int k = subTasks.size();
        subTasksPerm.clear();
        subTasksPerm.addAll(IntProgression.range(0, k));
        IntegersUtils.quicksort(k, LongFunctions.comparator(subTasks), new IntIntProcedure() {
          public void invoke(int i, int j) {
            subTasks.swap(i, j);
            subTasksPerm.swap(i, j);
          }
        });
        // firstSubTaskRowIdxsSt holds, in Jira order, the forest index of each sub-task's first
        // child row, or -1 when no row has been seen; firstSubTaskRowIdxsFo collects the same
        // indices in forest order.
        firstSubTaskRowIdxsSt.clear();
        firstSubTaskRowIdxsSt.insertMultiple(0, -1, k);
        firstSubTaskRowIdxsFo.clear();
        for (IntIterator ryIdxIt : forest.getChildrenIndicesIterator(rxi)) {
          int ryIdx = ryIdxIt.value();
          long ry = forest.getRow(ryIdx);
          long y = rowIssueCache.getIssueId(ry);
          if (y == 0)
            continue;
          int si = subTasks.binarySearch(y);
          if (si < 0)
            continue;
          si = subTasksPerm.get(si);
          int ry0Idx = firstSubTaskRowIdxsSt.get(si);
          if (ry0Idx < 0) {
            firstSubTaskRowIdxsSt.set(si, ryIdx);
            firstSubTaskRowIdxsFo.add(ryIdx);
            continue;
          }
          long ry0 = forest.getRow(ry0Idx);
          if (debugLog != null) debugLog.debug("merge/move", debugLog.row(ry), "->", debugLog.row(ry0));
          // A later child row for the same sub-task is merged into the first one, so each sub-task
          // ends with one row under this parent.
          SyncUtil.merge(ufs, myRowManager, ry, ry0);
        }
        if (debugLog != null) debugState(rx);
        // The common sequence marks rows already in the right relative order; its length equals k
        // only when every sub-task has a row and all are ordered. With Jira order S1, S2, S3, S2
        // at index 5, S1 at 6 and S3 absent, St is [6, 5, -1] and Fo is [5, 6], so the length is
        // at most 1.
        IntList lcsIdxs = IntLongestCommonSequence.getLCS(firstSubTaskRowIdxsSt, firstSubTaskRowIdxsFo);
        if (lcsIdxs.size() == k)
          return;
        // Reversing the permutation makes subTasksPerm map a Jira-order index to its position in
        // the sorted subTasks array, as the lookup of missing ids below requires.
        IntegersUtils.reversePerm(subTasksPerm);
        LongParallelList rxMissing = null;
        IntIterator lcsIdxsIt = lcsIdxs.iterator();
        if (lcsIdxsIt.hasNext()) lcsIdxsIt.next(); // first one is upfront
        for (int i = 0; i < k; i++) {
          int ryIdx = firstSubTaskRowIdxsSt.get(i);
          if (ryIdx < 0) {
            missingSubTaskData[0] = subTasks.get(subTasksPerm.get(i));
            // An absent sub-task is placed after the row of the nearest earlier sub-task in Jira
            // order that has a row, or first when none has one.
            int afterIdx = prevNonNegative(firstSubTaskRowIdxsSt, i);
            missingSubTaskData[1] = (afterIdx >= 0) ? forest.getRow(afterIdx) : 0;
            if (rxMissing == null)
              rxMissing = new LongParallelList(new LongArray(), 2);
            rxMissing.add(missingSubTaskData);
            continue;
          }
          // A present row outside the common sequence is moved under the parent row, after the
          // nearest earlier present sub-task's row; rows inside the sequence stay put, and the
          // iterator moves on to the next expected index.
          if (ryIdx != lcsIdxsIt.value()) {
            long row = forest.getRow(ryIdx);
            int afterIdx = prevNonNegative(firstSubTaskRowIdxsSt, i);
            long after = afterIdx >= 0 ? forest.getRow(afterIdx) : 0;
            if (debugLog != null) debugLog.debug("move", debugLog.row(row), "->", debugLog.row(rx), "|", debugLog.row(after));
            SyncUtil.move(ufs, new LongList.Single(row), rx, after, null);
          } else {
            if (lcsIdxsIt.hasNext()) lcsIdxsIt.next();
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
   * Fills ys with the ids of the issue's sub-tasks in the order Jira returns them, filtered by
   * type when types is not null; ys is cleared first, so it stays empty when the issue reports an
   * error.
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
    Collection<Issue> subTasks = issue.getSubTaskObjects();
    ys.ensureCapacity(subTasks.size() / 2);
    for (Issue y : subTasks) {
      if (types != null && !types.contains(y.getIssueType()))
        continue;
      ys.add(y.getId());
    }
  }

  /**
   * Returns the nearest non-negative value before index i, or -1 when there is none; for [6, -1,
   * -1] and i = 2 the result is 6, and for i = 0 it is -1.
   */
  private static int prevNonNegative(IntList list, int i) {
    for (i--; i >= 0; i--) {
      int v = list.get(i);
      if (v >= 0)
        return v;
    }
    return -1;
  }

  @Nullable
  @Override
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    // Restores the 2.x parameter object by its old class name and turns its comma-separated type
    // string into the same "types" list that buildParametersFromForm produces.
    Structure2xSubtasksSyncParams oldParameters = SyncMigrationInternalUtil.restoreStructure2xParameters(
            params, Structure2xSubtasksSyncParams.class, "com.almworks.jira.structure.ext.sync.subtasks.SubtasksSyncParams");
    String oldSubtaskTypes = oldParameters.getSubtaskTypes();
    return ImmutableMap.<String, Object>of("types", Util.splitTrim(
            oldSubtaskTypes, ",", new ArrayList<String>()));
  }
}
