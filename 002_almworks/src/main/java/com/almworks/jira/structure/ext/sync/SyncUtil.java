package com.almworks.jira.structure.ext.sync;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntList;
import com.almworks.integers.IntProgression;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.func.IntFunction2;
import com.almworks.integers.func.IntProcedure2;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.ext.sync.links.LinksSynchronizer;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.ForestMergeStructureException;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.IntLongestCommonSequence;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncUtil {
  private static final Logger logger = LoggerFactory.getLogger(LinksSynchronizer.class);

  private SyncUtil() {}

  /**
   * Calculates issues' arrangement to make given issues sorted in the same order as they appear in the position map.
   * Minimizes the number of issues to move, and returns the order as a series of move
   * commands: move [issue] after [another issue].
   * 
   * @param issues the list of issues which order needs to be changed
   * @param positionMap the target order which must be mimicked
   * @return the list of moves to apply (sequentially) to the original list to get the resulting order
   */
  @NotNull
  public static List<Move> rearrangeSameLevelIssues(@Nullable final LongList issues, final LongListHashIndex positionMap) {
    if (issues == null || issues.size() < 2)
      return Collections.emptyList();

    // Positions in issues of the items that appear in positionMap. Items absent from positionMap
    // are never moved.
    final IntArray index = new IntArray();
    int size = issues.size();
    for (int i = 0; i < size; i++) {
      long pos = positionMap.indexOf(issues.get(i));
      if (pos >= 0) {
        index.add(i);
      }
    }

    if (index.isEmpty())
      return Collections.emptyList();

    // indexes sorted by order
    final IntArray rearranged = new IntArray(index);
    // Reorders those positions so that the issues follow positionMap order.
    IntegersUtils.quicksort(rearranged.size(), new IntFunction2() {
      public int invoke(int i1, int i2) {
        int pos1 = positionMap.indexOf(issues.get(rearranged.get(i1)));
        int pos2 = positionMap.indexOf(issues.get(rearranged.get(i2)));
        return IntCollections.compare(pos1, pos2);
      }
    }, new IntProcedure2() {
      public void invoke(int a, int b) {
        rearranged.swap(a, b);
      }
    });

    // The longest common subsequence of the current and target orders stays in place. Every other
    // issue becomes a move. Example: issues [A,B,C] with target order C,A,B gives index [0,1,2],
    // rearranged [2,0,1] and LCS [0,1]. The only move is C after 0.
    IntList lcs = IntLongestCommonSequence.getLCS(index, rearranged);
    if (lcs.size() == index.size()) // no change needed
      return Collections.emptyList();

    // rearrange to match 'lcs' and 'rearranged' by combination of move-after(child, after) commands
    ArrayList<Move> r = new ArrayList<>();
    int li = 0;
    int nextLcs = lcs.isEmpty() ? -1 : lcs.get(0);
    for (int i = 0; i < rearranged.size(); i++) {
      int idx = rearranged.get(i);
      if (idx == nextLcs) {
        li++;
        nextLcs = li < lcs.size() ? lcs.get(li) : -1;
      } else {
        // Moves are listed in target order, so each one's predecessor is already in its final
        // place when it is applied. A value of 0 marks the first position.
        r.add(new Move(issues.get(idx), i == 0 ? 0 : issues.get(rearranged.get(i - 1))));
      }
    }
    return r;
  }

  /**
   * Tries to make sure all sub-tasks for every passed issue are also in the structure, placed under their parent
   * in the same order as they appear in SubTaskManager.getSubTaskObjects().
   * If <code>checkIssues</code> == null, issues list in <code>forest</code> is used.
   * If <code>moveFromOtherParents</code>, sub-tasks currently under other parents are moved to be under the parent
   * issue.
   * If errors are encountered (such as missing issue), skips that issue.
   * If <code>types</code> != null, skips subtasks with type not contained in types.
   * @param structureId sid
   * @param forest forest with all issues from the structure
   * @param checkIssues hint for the issues to be merged, or null if all issues in the structure are to be merged
   * @param moveFromOtherParents move sub-tasks from other locations in the same structure
   * @param types if specified, moved subtasks must be of the same type as any of these
   * @param helper plugin helper
   * @param manager structure manager
   * @param log sync logger
   * @return true if the structure was changed
   */
  public static boolean mergeSubtasks(long structureId, Forest forest, LongList checkIssues, boolean moveFromOtherParents,
      Set<IssueType> types, StructurePluginHelper helper, StructureManager manager, SyncLogger log) throws StructureException
  {
    Map<Long, Forest> merges = getNormalizingSubtasksMerges(forest, checkIssues, moveFromOtherParents, types, true, helper);
    applyMerges(structureId, merges, manager, helper.getUser(), log);
    // True if any merge was scheduled. Merges that fail inside the transaction are only logged, so
    // the result can be true even when nothing changed.
    return !merges.isEmpty();
  }

  public static void applyMerges(long structureId, Map<Long, Forest> merges, StructureManager manager, User user, SyncLogger log)
      throws StructureException
  {
    if (!merges.isEmpty()) {
      manager.updateForest(user, false, new MergeApplier(structureId, merges, log));
    }
  }

  public static Map<Long, Forest> getNormalizingSubtasksMerges(Forest forest, LongList checkIssues,
      boolean moveFromOtherParents, Set<IssueType> types, boolean reorder, StructurePluginHelper helper)
  {
    // An empty list means nothing to check, while null means check every issue in the forest.
    if (checkIssues != null && checkIssues.isEmpty())
      return Collections.emptyMap();

    final SubTaskManager subTaskManager = getSubtaskManager();

    final LongListHashIndex index = new LongListHashIndex(forest.getIssues());

    // When checkIssues is the forest's own issue list, i is already the forest index, so no lookup
    // is needed.
    boolean checkIssueBelongs = true;
    if (checkIssues == null) {
      checkIssues = forest.getIssues();
      checkIssueBelongs = false;
    }

    // Insertion order is kept, so merges are applied in the order the issues were checked.
    Map<Long,Forest> merges = new LinkedHashMap<>();
    for (int i = 0; i < checkIssues.size(); i++) {
      long issueId = checkIssues.get(i);
      int parentIndex = checkIssueBelongs ? index.indexOf(issueId) : i;
      if (parentIndex < 0)
        continue;
      Issue issue = helper.getIssueManager().getIssueObject(issueId);
      if (helper.getIssueError(issue, false) != null)
        continue;
      Collection<Issue> subtasks = subTaskManager.getSubTaskObjects(issue);
      if (subtasks.isEmpty())
        continue;
      boolean changeNeeded = false;
      LongArray fi = new LongArray();
      // Without reorder, the existing children come first and only missing sub-tasks are appended.
      // With reorder, fi holds just the sub-tasks in SubTaskManager order.
      if (!reorder) {
        LongArray children = forest.getChildrenAtIndex(parentIndex);
        fi.addAll(children);
      }
      int lastIndex = -1;
      for (Issue subtask : subtasks) {
        if (types != null && !types.contains(subtask.getIssueTypeObject()))
          continue;
        long id = Util.nnl(subtask.getId());
        int idx = index.indexOf(id);
        if (idx < 0) {
          changeNeeded = true;
          fi.add(id);
        } else {
          int pi = forest.getParentIndex(idx);
          if (pi == parentIndex) {
            if (reorder) {
              if (!changeNeeded) {
                // A sub-task found earlier in the forest than the previous one means the sibling
                // order differs. After the first mismatch, positions are no longer tracked.
                if (idx < lastIndex)
                  changeNeeded = true;
                else
                  lastIndex = idx;
              }
              fi.add(id);
            }
          } else if (pi < 0 || moveFromOtherParents) {
            fi.add(id);
            changeNeeded = true;
          }
        }
      }
      if (changeNeeded) {
        // flat forest: all sub-tasks at depth 0 under the parent
        merges.put(issueId,
                new ArrayForest(fi, new IntArray(IntProgression.arithmetic(0, fi.size(), 0)), true));
      }
    }
    return merges;
  }

  private static SubTaskManager getSubtaskManager() {
    return ComponentAccessor.getSubTaskManager();
  }

  /**
   * A changed sub-task contributes its parent, and a changed issue with sub-tasks contributes
   * itself. The result is sorted with duplicates removed.
   */
  public static LongList getIssuesToCheckForSubtasks(LongList structureChanged, LongList jiraChanged, StructurePluginHelper helper) {
    LongArray jiraAffected = new LongArray();
    collectParents(jiraChanged, jiraAffected, helper);
    collectParents(structureChanged, jiraAffected, helper);
    jiraAffected.sortUnique();
    return jiraAffected;
  }

  private static void collectParents(LongList issues, LongArray target, StructurePluginHelper helper)
  {
    if (issues == null || issues.isEmpty())
      return;
    SubTaskManager subtaskManager = getSubtaskManager();
    for (int i = 0; i < issues.size(); i++) {
      long id = issues.get(i);
      Issue issue = null;
      // A DataAccessException leaves issue null and passes it on to getIssueError.
      try {
        issue = helper.getIssueManager().getIssueObject(id);
      } catch (DataAccessException ignored) {}
      if (helper.getIssueError(issue, false) != null)
        continue;
      Long parentId = issue.getParentId();
      if (parentId != null)
        target.add(parentId);
      else {
        Collection<Issue> subtasks = subtaskManager.getSubTaskObjects(issue);
        if (subtasks == null || subtasks.isEmpty())
          continue;
        target.add(id);
      }
    }
  }

  /**
   * Command to place myIssue right after myAfter. In rearrangeSameLevelIssues, myAfter is 0 for
   * the first position.
   */
  public static class Move {
    private final long myIssue;
    private final long myAfter;

    public Move(long issue, long after) {
      myIssue = issue;
      myAfter = after;
    }

    public long getIssue() {
      return myIssue;
    }

    public long getAfter() {
      return myAfter;
    }

    @Override
    public String toString() {
      return myAfter + "a" + myIssue;
    }
  }

  /**
   * Runs every merge inside one updateForest transaction. A failing merge is logged and the
   * remaining ones still run.
   */
  private static class MergeApplier implements ForestTransaction<Object> {
    private final long myStructureId;
    private final Map<Long, Forest> myMerges;
    private final SyncLogger myLog;

    public MergeApplier(long structureId, Map<Long, Forest> merges, SyncLogger log) {
      myStructureId = structureId;
      myMerges = merges;
      myLog = log;
    }

    @Override
    public Object transaction(ForestAccessor accessor) {
      for (Map.Entry<Long, Forest> e : myMerges.entrySet()) {
        try {
          Forest mergeForest = e.getValue();
          if (mergeForest.isEmpty())
            continue;
          long after = 0L;
          // Checked against this class's logger so that toFullString is built only when debug is
          // enabled.
          if (logger.isDebugEnabled()) {
            myLog.debug("!apply! => under", e.getKey(), "merge:", mergeForest.toFullString());
          }
          accessor.mergeForest(myStructureId, mergeForest, e.getKey(), after);
        } catch (ForestMergeStructureException ex) {
          logMergeException(ex);
        } catch (StructureException ex) {
          logException(e, ex);
        }
      }
      return null;
    }

    /**
     * The merge would put an issue under its own sub-task, because that sub-task is already its
     * ancestor in the structure.
     */
    private void logMergeException(ForestMergeStructureException ex) {
      String movedIssue = myLog.issue(ex.getMergePointFatherFromForest());
      String wouldBeParent = myLog.issue(ex.getMergePoint());
      myLog.warn("cannot place", movedIssue, ',', "sub-task of", wouldBeParent, ',', "under", wouldBeParent, ':',
              "in the structure,", movedIssue, "is a parent or a grand-parent of", wouldBeParent, '.',
              "\nTo fix the problem, open the structure and move", wouldBeParent, "from under", movedIssue, '.',
              "\nOtherwise, if you need to have sub-tasks above their parents in this structure, disable this synchronizer.");
    }

    private void logException(Map.Entry<Long, Forest> e, StructureException ex) {
      // Access and permission problems are warnings, while an issue missing from the structure is
      // only debug.
      switch (ex.getError()) {
        case ISSUE_MISSING_FROM_STRUCTURE:
          myLog.debug("merge problem:", StructureUtil.getDebugIssueString(ex.getIssue()), "not in structure");
          break;
        case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
        case FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS:
        case STRUCTURE_EDIT_DENIED:
        case STRUCTURE_PLUGIN_ACCESS_DENIED:
          myLog.warnStructureException(ex);
          break;
        default:
          myLog.debugException(ex, "Cannot sync issue", myLog.issue(e.getKey()));
          break;
      }
    }
  }

  public static <T> T restoreSerializedParameters(byte[] data, Class<T> parametersClass) {
    // use the parameters class' loader as context classloader during deserialization
    Thread thread = Thread.currentThread();
    ClassLoader loaderBackup = thread.getContextClassLoader();
    // The context loader is swapped so that parameter classes resolve through the loader of
    // parametersClass. It is restored in finally even if deserialization throws.
    thread.setContextClassLoader(parametersClass.getClassLoader());
    try {
      Serializable serializable = Util.bytesToObject(data, Serializable.class);
      if (serializable == null)
        return null;
      // An object of any other class yields null with a warning, never a ClassCastException. The
      // cast below is checked by isInstance.
      if (parametersClass.isInstance(serializable))
        return (T) serializable;
      logger.warn("cannot deserialize synchronizer parameters, unexpected class " + serializable.getClass());
      return null;
    } finally {
      thread.setContextClassLoader(loaderBackup);
    }
  }

  /**
   * obtain sorted list of jira issues that were changed without override by structure synchronizers, i.e., the original
   * non-override changes coming from the outside of structure. To be used for syncing modules like links, subtasks.
   * @param data with sync events
   * @return list of changed issues or empty list, if there are no Jira sync events in the input data.
   */
  public static LongList getJiraChangedSortedWithoutStructureOverride(IncrementalSyncData data) {
    // r stays null until the first SyncEvent.Jira. Without one, the shared LongList.EMPTY is
    // returned and no array is allocated.
    LongArray r = null;
    List<SyncEvent> events = data.getSyncEvents();
    for (SyncEvent event : events) {
      if (event instanceof SyncEvent.Jira) {
        if (r == null) {
          r = new LongArray();
        }
        r.addAll(event.getAffectedIssuesSorted());
      }
    }
    if (r == null) {
      return LongList.EMPTY;
    }
    // Events may overlap, so the merged ids are sorted and deduplicated.
    r.sortUnique();
    return r;
  }

}
