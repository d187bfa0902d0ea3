/*
 * Pushes the forest's issue order out to agile ranking by turning same-level order differences
 * into rank moves. sync picks one of two modes. rankConsecutively ranks top-level search results
 * by whole-forest order, then subtasks within each parent group. IndependentSorter builds a
 * precedence graph from sibling order and ranks each connected component separately. Both modes
 * end in reorder and applyRankChanges, which replay moves on a working copy and pass each to
 * RankActionApplier. The applier shares the myActions list and the myReorderedIssues set with this
 * class.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.sync.agile.AgileSyncUtils.Move;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RanksOut {
  public static final Logger log = LoggerFactory.getLogger(RanksOut.class);
  private final AgileIssuesProvider myAgileIssuesProvider;
  private final StructurePluginHelper myHelper;
  private final boolean myIndependentRanking;
  private final Query myBaseQuery;
  private final SyncLogger myLog = SyncLogger.get();
  /**
   * Shared with RankActionApplier at construction; getActions exposes this same live list.
   */
  private final List<MapObject> myActions = new ArrayList<MapObject>();
  /**
   * Also handed to RankActionApplier and returned from sync as is, not as a copy.
   */
  private final WritableLongSet myReorderedIssues = new LongOpenHashSet();
  private final RankActionApplier myRankActionApplier;
  private final ConstantsManager myConstantsManager;

  public RanksOut(@Nullable CustomField rankField, StructurePluginHelper helper, boolean independentRanking, AgileIssuesProvider agileIssuesProvider,
    @Nullable RankAPIAccessor rankAccessor, Query baseQuery, ConstantsManager constantsManager)
  {
    myHelper = helper;
    myIndependentRanking = independentRanking;
    myAgileIssuesProvider = agileIssuesProvider;
    myConstantsManager = constantsManager;
    myRankActionApplier = new RankActionApplier(helper, myLog, rankAccessor, rankField, myActions, myReorderedIssues);
    myBaseQuery = baseQuery;
  }

  public List<MapObject> getActions() {
    return myActions;
  }


  /**
   * Returns an empty set when the applier is invalid, when syncAll is false and all three change
   * sets are empty, or when forest is null. Only independent mode uses the change sets and
   * movedRows; consecutive mode always reranks the whole forest.
   */
  public LongSet sync(Forest forest, @NotNull RowIssueCache rowIssueCache, @NotNull LongSet forbiddenToMove, boolean syncAll, @NotNull LongSet changedParentRows,
    @NotNull LongSet changedParentIssues, @NotNull LongSet movedIssues, @Nullable LongSet movedRows)
  {
    if (!myRankActionApplier.isValid())
      return LongSet.EMPTY;
    SyncLogger.get().setPrefix("[syncRanksOut]");
    if (log.isDebugEnabled()) {
      if (syncAll) {
        SyncLogger.get().debug("checking all forest");
      } else {
        SyncLogger.get().debug("changed parent rows: " + changedParentRows);
        SyncLogger.get().debug("changed parent issues: " + changedParentIssues);
        SyncLogger.get().debug("moved issues: " + movedIssues);
      }
    }
    if (!syncAll && changedParentRows.isEmpty() && changedParentIssues.isEmpty() && movedIssues.isEmpty()) {
      SyncLogger.get().debug("nothing to check");
      return LongSet.EMPTY;
    }

    if (forest == null)
      return LongSet.EMPTY;

    boolean changed;
    if (myIndependentRanking) {
      changed = rankIndependently(forest, rowIssueCache, syncAll, changedParentRows, changedParentIssues, movedRows, forbiddenToMove);
    } else {
      changed = rankConsecutively(forest, rowIssueCache, forbiddenToMove);
    }
    // Agile issue caches are cleared only after a rank change, so later reads see the new order.
    if (changed) {
      myAgileIssuesProvider.clearIssueCaches();
      if (log.isDebugEnabled()) {
        myLog.debug("ranks:", getOrderedGHIssues());
      }
    }
    return myReorderedIssues;
  }

  /**
   * positionMap gives each issue its first position in the whole forest, so top-level issues and
   * subtasks are ranked against one shared order. On any change, 0 is added to myReorderedIssues
   * rather than specific issue ids.
   */
  private boolean rankConsecutively(Forest forest, RowIssueCache rowIssueCache, @NotNull LongSet forbiddenToMove) {
    boolean changed = false;
    LongList forestIssues = AgileSyncUtils.findIssues(forest.getRows(), rowIssueCache);
    LongListHashIndex positionMap = getForestIssueOrder(forestIssues);
    // zero level ghlist reorder
    LongList ghIssues = getOrderedGHIssues();
    if (reorder(ghIssues, positionMap, forbiddenToMove)) {
      changed = true;
      myReorderedIssues.add(0L);
    }
    // levels n
    LongList subtasks = getGHIssuesSubtasksGroupedByParent();
    int from = 0;
    long parent = -1;
    int size = subtasks.size();
    // The loop runs one step past the end: at i == size the issue is null, so p = -1 differs from
    // the current parent and the last group is flushed. Example: parents [A, A, B] flush [0,2) at
    // i=2 and [2,3) at i=3; a single-item group is then skipped by reorder.
    for (int i = 0; i <= size; i++) {
      Issue issue = i < size ? myHelper.getIssue(subtasks.get(i)) : null;
      long p = issue == null ? -1 : StructureUtil.nn(issue.getParentId(), -1L);
      if (p != parent) {
        // need to sort subsequence [from, i)
        if (parent > 0 && reorder(subtasks.subList(from, i), positionMap, forbiddenToMove)) {
          changed = true;
          myReorderedIssues.add(0L);
        }
        parent = p;
        from = i;
      }
    }
    assert from == size : from + " " + size;
    assert parent == -1;
    return changed;
  }

  private boolean rankIndependently(Forest forest, RowIssueCache rowIssueCache, boolean syncAll, LongSet changedParentRows,
    LongSet changedParentIssues, @Nullable LongSet movedRows, @NotNull LongSet forbiddenToMove)
  {
    return new IndependentSorter(rowIssueCache, syncAll, changedParentRows, changedParentIssues, movedRows, forbiddenToMove).sort(forest);
  }

  /**
   * Returns true on the first element of list found in set, and false when either is null or
   * empty.
   */
  private boolean isListIntersectSet(@Nullable LongList list, @Nullable LongSet set) {
    if (list == null || set == null || list.isEmpty() || set.isEmpty())
      return false;
    boolean found = false;
    for (LongIterator it : list) {
      long root = it.value();
      if (set.contains(root)) {
        found = true;
        break;
      }
    }
    return found;
  }

  @NotNull
  private LongListHashIndex getForestIssueOrder(LongList issues) {
    LongArray order = new LongArray();
    LongOpenHashSet processedItems = new LongOpenHashSet();
    for (LongIterator it : issues) {
      long issueId = it.value();
      if(processedItems.include(issueId))
        order.add(issueId);
    }
    return new LongListHashIndex(order);
  }

  /**
   * Lists of fewer than two issues are never changed. Passing null as the row list makes
   * rearrangeSameLevelIssues compare the issues themselves.
   */
  private boolean reorder(@Nullable LongList ghlist, final LongListHashIndex positionMap, @NotNull LongSet forbiddenToMove) {
    if (ghlist == null || ghlist.size() < 2)
      return false;
    List<Move> moves = AgileSyncUtils.rearrangeSameLevelIssues(null, ghlist, positionMap);
    boolean changed = !moves.isEmpty();
    if (changed) {
      myLog.debug("GH reorder:", ghlist, "moves:", moves);
      applyRankChanges(ghlist, moves, forbiddenToMove);
    }
    return changed;
  }

  private void applyRankChanges(LongList ghlist, List<Move> moves, @NotNull LongSet forbiddenToMove) {
    // Moves are replayed on a copy so each later move's indexes and neighbours reflect the earlier
    // ones; ghlist itself is untouched.
    LongArray workingGH = new LongArray(ghlist);
    for (Move move : moves) {
      long what = move.getRowOrIssue();
      long after = move.getAfter();

      if (what == after)
        continue;

      if (forbiddenToMove.contains(what)) {
        printForbiddenToMove(what);
        continue;
      }

      // move what after after
      int wi = workingGH.indexOf(what);
      if (wi < 0)
        continue;

      int ti;
      // after == 0 means "move to the front", modelled as a target index just before the first
      // element.
      if (after == 0)
        ti = -1;
      else {
        ti = workingGH.indexOf(after);
        if (ti < 0)
          continue;
      }

      // already in place
      if (ti == wi - 1 || ti == wi)
        continue;

      boolean moveDown = wi < ti;
      int newPos = ti + 1;
      // locate issues around (after and before)
      long oldAfter = wi > 0 ? workingGH.get(wi - 1) : 0;
      long oldBefore = wi + 1 < workingGH.size() ? workingGH.get(wi + 1) : 0;
      long target;
      if (moveDown) {
        target = after;
        if (forbiddenToMove.contains(target)) {
          printForbiddenToMove(what);
          continue;
        }
        // Inserting before removing keeps ti valid because wi < ti. Example: [a,b,c,d] with a
        // after c gives wi=0, ti=2, insert at 3 → [a,b,c,a,d], remove 0 → [b,c,a,d]. The rank
        // target is c.
        workingGH.insert(newPos, what);
        workingGH.removeAt(wi);
      } else {
        assert wi > ti : wi + " " + ti;
        // Moving up ranks what before the issue now right after after. Since wi > ti + 1, removing
        // wi first leaves newPos unchanged. Example: [a,b,c,d] with d after a gives target b,
        // remove 3 → [a,b,c], insert at 1 → [a,d,b,c].
        target = workingGH.get(newPos);
        if (forbiddenToMove.contains(target)) {
          printForbiddenToMove(what);
          continue;
        }
        workingGH.removeAt(wi);
        workingGH.insert(newPos, what);
      }

      // Reached only when neither what nor the chosen target is in forbiddenToMove; skipped moves
      // leave the working copy as it was.
      myRankActionApplier.moveRank(what, target, moveDown, after, oldBefore, oldAfter);
    }
  }

  private void printForbiddenToMove(long row) {
    myLog.debug("row", row, "is forbidden to change rank because of JIRA event conflict");
  }

  /**
   * Gathers the positions in ghList of those issues that are ranked there, sorts them and drops
   * duplicates, then reads ghList at those positions. The result is the same issues in their
   * current agile order. ghPositionMap must index ghList itself.
   */
  private LongList getSameIssuesSubsequenceFromGH(LongList issues, LongList ghList, LongListHashIndex ghPositionMap) {
    IntArray issuesIndicesToReorder = new IntArray();
    for (LongIterator subissueIt : issues) {
      long subissue = subissueIt.value();
      int pos = ghPositionMap.indexOf(subissue);
      if (pos == -1)
        continue;
      issuesIndicesToReorder.add(pos);
    }
    issuesIndicesToReorder.sortUnique();
    LongArray filtered = new LongArray(issuesIndicesToReorder.size());
    for (IntIterator ii : issuesIndicesToReorder)
      filtered.add(ghList.get(ii.value()));
    return filtered;
  }

  /**
   * Builds on the base query with Util.addSubtasksCondition(false), the counterpart of the true
   * call used for subtasks. A search failure is logged and yields an empty list, which reorder
   * leaves alone.
   */
  private LongList getOrderedGHIssues() {
    try {
      JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder(myBaseQuery).where().defaultAnd();
      Util.addSubtasksCondition(clauseBuilder, false, myConstantsManager);
      Query query = clauseBuilder.buildQuery();
      LongList sortedIssues = myHelper.searchAndSortQuery(query);
      return sortedIssues;
    } catch (SearchException e) {
      myLog.errorException(e, "cannot sync: search exception");
      return LongList.EMPTY;
    }
  }

  /**
   * The results come sorted by the search and are then grouped by parent, keeping the search order
   * within each group. The subtask grouping pass in rankConsecutively relies on siblings being
   * adjacent in this list.
   */
  private LongList getGHIssuesSubtasksGroupedByParent() {
    try {
      JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder(myBaseQuery).where().defaultAnd();
      clauseBuilder = Util.addSubtasksCondition(clauseBuilder, true, myConstantsManager);
      Query query = clauseBuilder.buildQuery();
      LongList sortedSubtasks = myHelper.searchAndSortQuery(query);
      // LinkedHashMap keeps groups in the order their first subtask appears in the search, so
      // group order follows rank too.
      Map<Long, LongArray> byParent = new LinkedHashMap<Long, LongArray>();
      for (LongIterator it : sortedSubtasks) {
        Issue issue = myHelper.getIssue(it.value());
        long parent = issue == null ? -1L : StructureUtil.nn(issue.getParentId(), -1L);
        LongArray group = byParent.get(parent);
        if (group == null) {
          group = new LongArray();
          byParent.put(parent, group);
        }
        group.add(it.value());
      }
      LongArray grouped = new LongArray(sortedSubtasks.size());
      for (LongArray group : byParent.values()) {
        for (LongIterator it : group)
          grouped.add(it.value());
      }
      return grouped;
    } catch (SearchException e) {
      myLog.errorException(e, "cannot sync: search exception");
      return LongList.EMPTY;
    }
  }

  /**
   * Ranks only what the forest orders: consecutive issues under the same parent become graph
   * edges. Each connected component is then sorted topologically and applied to the agile order on
   * its own, so unrelated issues keep their relative ranks.
   */
  private class IndependentSorter {
    /**
     * Insertion-ordered so components are found in forest scan order.
     */
    private final Set<Long> myVertexes = Sets.newLinkedHashSet();
    /**
     * Edge prev → next for each pair of consecutive ranked siblings; used for the topological
     * order.
     */
    private final SetMultimap<Long, Long> myForwardEdges = HashMultimap.create();
    /**
     * The same pairs in both directions; used only to split vertices into connected components.
     */
    private final SetMultimap<Long, Long> myUndirectedEdges = HashMultimap.create();
    private final LongListHashIndex myGhPositionMap;
    private final LongList myGhList;
    private final RowIssueCache myRowIssueCache;
    private final boolean mySyncAll;
    private final LongSet myChangedParentRows;
    private final LongSet myChangedParentIssues;
    @Nullable private final LongSet myMovedRows;
    private final LongSet myForbiddenToMove;

    public IndependentSorter(@NotNull RowIssueCache rowIssueCache, boolean syncAll, @NotNull LongSet changedParentRows,
      @NotNull LongSet changedParentIssues, @Nullable LongSet movedRows, @NotNull LongSet forbiddenToMove)
    {
      myRowIssueCache = rowIssueCache;
      mySyncAll = syncAll;
      myChangedParentRows = changedParentRows;
      myChangedParentIssues = changedParentIssues;
      myMovedRows = movedRows == null ? null : AgileSyncUtils.getIssueRows(movedRows, rowIssueCache);
      myForbiddenToMove = forbiddenToMove;
      myGhList = myAgileIssuesProvider.getAgileIssues();
      myGhPositionMap = new LongListHashIndex(myGhList);
    }

    /**
     * changed is combined with |= so that every component is applied even after one has changed.
     */
    public boolean sort(Forest forest) {
      buildGraph(forest);
      List<List<Long>> orderedConnectedComponents = findOrderedConnectedComponents();
      boolean changed = false;
      for (List<Long> ordered : orderedConnectedComponents) {
        LongArray issues = LongArray.create(ordered);
        LongListHashIndex positionMap = getForestIssueOrder(issues);
        changed |= applyOrderToGH(issues, positionMap);
      }
      return changed;
    }

    private void buildGraph(Forest forest) {
      forest.visitParentChildrenUpwards(new ForestParentChildrenVisitor() {
        @Override
        public boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children) {
          // A level is scanned when syncing all, when its parent row changed, or when the issue of
          // that parent row changed. Otherwise scanLevel still checks whether any child was a
          // moved row.
          boolean needToCheck = mySyncAll || myChangedParentRows.contains(parent) || myChangedParentIssues
            .contains(myRowIssueCache.getIssueId(parent));
          scanLevel(children, needToCheck);
          return true;
        }
      });
      // Zero parent children also need to be checked
      boolean needToCheck = mySyncAll || myChangedParentRows.contains(0L);
      scanLevel(forest.getRoots(), needToCheck);
    }

    /**
     * For each component, DFS over forward edges pushes a vertex only after all its successors, so
     * reading the stack from the top gives a topological order. Example: edges x→y, y→z, y→w
     * produce x, y, then z and w. If edges form a cycle, the visited set breaks it where DFS first
     * re-enters it. The visited set is shared, but components have no edges between them.
     */
    private List<List<Long>> findOrderedConnectedComponents() {
      List<List<Long>> connectedComponents = findConnectedComponents();
      List<List<Long>> orderedConnectedComponents = Lists.newArrayList();
      Set<Long> visited = Sets.newHashSet();
      Deque<Long> stack = new ArrayDeque<Long>();
      for (List<Long> component : connectedComponents) {
        stack.clear();
        for (Long vertex : component) {
          dfs(visited, myForwardEdges, stack, vertex);
        }
        orderedConnectedComponents.add(Lists.newArrayList(stack));
      }
      return orderedConnectedComponents;
    }

    @NotNull
    private List<List<Long>> findConnectedComponents() {
      List<List<Long>> connectedComponents = Lists.newArrayList();
      Set<Long> visited = Sets.newHashSet();
      Deque<Long> stack = new ArrayDeque<Long>();
      for (Long vertex : myVertexes) {
        stack.clear();
        dfs(visited, myUndirectedEdges, stack, vertex);
        if (!stack.isEmpty())
          connectedComponents.add(Lists.newArrayList(stack));
      }
      return connectedComponents;
    }

    /**
     * Pushing on exit (post-order) onto the front of the deque is what makes the stack read in
     * topological order.
     */
    private void dfs(Set<Long> visited, SetMultimap<Long, Long> edges, Deque<Long> stack, Long vertex) {
      if (visited.add(vertex)) {
        for (Long next : edges.get(vertex)) {
          dfs(visited, edges, stack, next);
        }
        stack.push(vertex);
      }
    }

    /**
     * Issues missing from the agile list are skipped without breaking the chain, so for [p, q, r]
     * with q unranked the edge is p → r. prev starts at 0, so the first ranked issue gets no
     * incoming edge.
     */
    private void scanLevel(@NotNull LongList children, boolean needToCheck) {
      if (!needToCheck) {
        needToCheck = !children.isEmpty() && isListIntersectSet(children, myMovedRows);
      }
      if (needToCheck) {
        LongList issues = AgileSyncUtils.findIssues(children, myRowIssueCache);
        long prev = 0L;
        for (LongIterator it : issues) {
          long issueId = it.value();
          if (myGhPositionMap.indexOf(issueId) < 0)
            continue;
          myVertexes.add(issueId);
          if (prev > 0) {
            myForwardEdges.put(prev, issueId);
            myUndirectedEdges.put(prev, issueId);
            myUndirectedEdges.put(issueId, prev);
          }
          prev = issueId;
        }
      }
    }

    private boolean applyOrderToGH(LongList issues, LongListHashIndex positionMap) {
      // Limits reordering to this component's issues, taken in their current agile order, and
      // ranks them by the component's topological positions.
      LongList issuesToReorder = RanksOut.this.getSameIssuesSubsequenceFromGH(issues, myGhList, myGhPositionMap);
      return RanksOut.this.reorder(issuesToReorder, positionMap, myForbiddenToMove);
    }
  }
}
