/*
 * Regroups an input forest at a configured level by using a grouper generator, and adapts
 * structure edits to those groups. During generation, rows at the target level under each parent
 * are handed to the generator's grouper function. The function assigns each row to one or more
 * group identities and builds group rows. Each group row is then created in the context and given
 * the members' subtrees, and the rebuilt sequence replaces the input forest. When preload is on,
 * the same walk first gathers all level rows into a set published under "rows-to-group", so
 * getGroupingLevel can read it while grouper functions are created. The action visitors turn add,
 * copy, move and remove into group-aware options and pass accepted actions to the generator's
 * action handler through an error-catching wrapper.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.carrotsearch.hppc.LongLongOpenHashMap;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GrouperDriver extends GeneratorDriver<StructureGenerator.Grouper> {
  /**
   * Read once per driver instance, defaulting to true; when set, generate does a separate
   * collecting pass before grouping.
   */
  private final boolean myPreloadEnabled =
    DarkFeatures.getBoolean("structure.gfs.grouper.preloadLevel", true);

  GrouperDriver(ResolvedGenerator<? extends StructureGenerator.Grouper> rg, long generatorId) {
    super(rg, generatorId);
  }

  @Override
  public void generate(ArrayForest input, RefreshContext context) {
    final int level = getLevel();
    final boolean includeGroups = getIncludeGroups();
    // The buffer receives the output rows and depths in final order; the indexed forest answers
    // child and subtree lookups against the unchanged input.
    ForestBuffer buffer = new ForestBuffer(input.size());
    IndexedForest forest = new IndexedForest(input);
    try {
      if (myPreloadEnabled) {
        WritableLongSet levelNodes = new LongOpenHashSet();
        // If no row qualifies for grouping anywhere, generate returns here and the input forest is
        // left exactly as it was.
        collectLevelNodes(forest, 0, 1, level, includeGroups, context, levelNodes);
        if (levelNodes.isEmpty())
          return;
        // Published before generate0 so that the generator can read the whole set through
        // getGroupingLevel when createGrouperFunction runs.
        context.putTempObject("rows-to-group", levelNodes);
      }
      generate0(forest, 0, 1, level, includeGroups, context, buffer);
    } catch(Exception | LinkageError e) {
      logGeneratorError("generate0", e);
      return;
    }
    input.set(buffer.getRows(), buffer.getDepths(), true);
  }

  /**
   * A missing level parameter means 1, that is, the children of the invisible root 0, because
   * traversal starts with currentLevel 1 under root 0.
   */
  public int getLevel() {
    return StructureUtil.nn(StructureUtil.getSingleParameterInteger(myParameters, "level"), 1);
  }

  /**
   * When false, rows made by any grouper are walked through without counting as a level, so
   * grouping applies to the rows inside existing groups.
   */
  private boolean getIncludeGroups() {
    return StructureUtil.getSingleParameterBoolean(myParameters, "includeGroups");
  }

  /**
   * Walks the forest with the same decisions as generate0, so that the collected set matches the
   * rows that generate0 will later regroup. Example: with targetLevel 2, root children are at
   * level 1 and are descended into; their children at level 2 are collected unless they are
   * grouper rows or automation rows.
   */
  private void collectLevelNodes(IndexedForest input, long root, int currentLevel, int targetLevel, boolean includeGroups,
    RefreshContext context, LongCollector levelNodes)
  {
    if (context.isStopped())
      return;
    boolean continueDive = currentLevel < targetLevel;
    for (LongIterator it : input.getChildren(root)) {
      long childRowId = it.value();
      // A row created by a grouper is entered at the same level instead of being grouped itself,
      // unless includeGroups is set.
      boolean diveIntoGroup = !includeGroups && context.getCreator(childRowId) instanceof GrouperDriver;
      boolean isAutomation = StructureRows.isAutomation(context.getRow(childRowId));
      // A row is grouped only at the target level, and only when it is neither a transparent group
      // row nor an automation row.
      boolean regroup = !continueDive && !diveIntoGroup && !isAutomation;
      if (regroup)
        levelNodes.add(childRowId);
      // Stops the descent below the target level; only transparent group rows are entered at that
      // point.
      if (!continueDive && !diveIntoGroup)
        continue;
      collectLevelNodes(input, childRowId, currentLevel + (diveIntoGroup ? 0 : 1), targetLevel, includeGroups, context,
        levelNodes);
    }
  }

  /**
   * Regrouped rows are appended after their non-regrouped siblings, so the resulting order
   * may differ from the input order depending on data in the forest.
   */
  private void generate0(IndexedForest input, long root, int currentLevel, int targetLevel, boolean includeGroups,
    RefreshContext context, ForestBuffer buffer) throws Exception
  {
    if (context.isStopped())
      return;

    // Collects this parent's rows to be grouped; only their row ids are used later, and their
    // depths are ignored.
    ForestBuffer rowIdsToGroup = new ForestBuffer(0);
    boolean continueDive = currentLevel < targetLevel;
    // Root 0 reports depth -1, so the roots of the forest are emitted at depth 0.
    int childDepth = input.getRowDepth(root) + 1;
    for (LongIterator it : input.getChildren(root)) {
      long childRowId = it.value();
      boolean diveIntoGroup = !includeGroups && context.getCreator(childRowId) instanceof GrouperDriver;
      boolean isAutomation = StructureRows.isAutomation(context.getRow(childRowId));
      boolean regroup = !continueDive && !diveIntoGroup && !isAutomation;
      // Rows to be grouped are held back; the other rows are emitted at once, and their
      // descendants follow through recursion.
      if (regroup)
        rowIdsToGroup.append(childRowId, childDepth);
      else
        buffer.append(childRowId, childDepth);
      if (!continueDive && !diveIntoGroup)
        continue;
      generate0(input, childRowId, currentLevel + (diveIntoGroup ? 0 : 1), targetLevel, includeGroups, context,
        buffer);
    }
    if (!rowIdsToGroup.isEmpty()) {
      LongList rows = rowIdsToGroup.getRows();
      // The rows to group, laid out as a flat immutable forest at depth 0, are the preview forest
      // while the grouper function is created, and the full input is the input forest.
      ArrayForest forest = new ArrayForest(rows, IntCollections.repeat(0, rows.size())).makeImmutable();
      StructureGenerator.Grouper.GrouperFunction grouperFunction = context.withPreviewForest(forest, () -> context.withInputForest(input.myForest,
        () -> myGenerator.createGrouperFunction(myParameters, context)));
      if (grouperFunction == null) {
        throw new Exception("failed to create a grouper function");
      }
      // A null result means the refresh was stopped, and in that case nothing is emitted for the
      // held-back rows.
      Map<ItemIdentity, LongArray> groupRowIds = getGroupRowIds(rows, context, grouperFunction);
      if (groupRowIds == null)
        return;
      ItemForestBuilderImpl allGroupRows = new ItemForestBuilderImpl();
      // The group identities are passed in first-seen order as an unmodifiable view, and the
      // generator writes the group rows into the builder.
      grouperFunction.createGroupRows(Collections.unmodifiableSet(groupRowIds.keySet()), allGroupRows);
      GroupedSubtree groupedSubtree = regroup(input, root, allGroupRows.build(), groupRowIds, context, grouperFunction);
      if (groupedSubtree == null)
        return;
      // The group rows take the position of the held-back rows at childDepth, after every sibling
      // that was not regrouped.
      groupedSubtree.collectSubtreeTo(buffer, childDepth);
    }
  }

  /**
   * Maps each group identity to its member row ids, keeping groups in order of first appearance. A
   * row with several groups is listed under each of them. Example: r1 in {A} and r2 in {A,B} give
   * A:[r1,r2] and B:[r2]. Returns null as soon as the context is stopped.
   */
  @Nullable
  private Map<ItemIdentity, LongArray> getGroupRowIds(LongList rowsToGroup, RefreshContext context,
    StructureGenerator.Grouper.GrouperFunction grouperFunction)
  {
    Map<ItemIdentity, LongArray> groupRows = new LinkedHashMap<>();
    for (LongIterator rowIt : rowsToGroup) {
      if (context.isStopped())
        return null;
      StructureRow row = context.getRow(rowIt.value());
      Set<ItemIdentity> groups = grouperFunction.getGroups(row);
      // The grouper function must put every row into at least one group.
      assert groups != null && groups.isEmpty() == false;
      assert checkExclusiveGroups(groups, grouperFunction);
      for (ItemIdentity group : groups) {
        LongArray rows = groupRows.get(group);
        if (rows == null) {
          rows = new LongArray();
          groupRows.put(group, rows);
        }
        rows.add(row.getRowId());
      }
    }
    return groupRows;
  }

  /**
   * Always returns true so that it can sit inside an assert, which means its loop runs only when
   * assertions are enabled. It asserts that an exclusive group is never one of several groups of
   * the same row.
   */
  private boolean checkExclusiveGroups(Set<ItemIdentity> groups, StructureGenerator.Grouper.GrouperFunction grouperFunction) {
    if (groups.size() > 1)
      for (ItemIdentity group : groups)
        assert !grouperFunction.isExclusiveGroup(group) : group + " " + groups;
    return true;
  }

  @Nullable
  private GroupedSubtree regroup(IndexedForest forest, long under, ItemForest allGroupRows,
    Map<ItemIdentity, LongArray> groupRowIds, RefreshContext context,
    StructureGenerator.Grouper.GrouperFunction grouperFunction)
  {
    GroupedSubtree subtree = new GroupedSubtree();

    // Only the root rows of the generated group forest become group rows. Each is created under
    // the current parent, or under -1 when the parent is root 0, and a zero semantics is replaced
    // by 2.
    Map<ItemIdentity, Long> groupIds = new LinkedHashMap<>();
    for (LongIterator it0 : allGroupRows.getForest().getRoots()) {
      StructureRow groupRow = allGroupRows.getRow(it0.value());
      long semantics = groupRow.getSemantics() != 0 ? groupRow.getSemantics() : 2L;
      long groupId = context.createRow(groupRow.getItemId(), semantics, (under == 0 ? -1 : under));
      groupIds.put(groupRow.getItemId(), groupId);
      // Registering every group before filling it keeps group order, and a group with no members
      // is still emitted as a bare group row.
      subtree.addGroup(groupId);
    }

    for (Map.Entry<ItemIdentity,Long> e : groupIds.entrySet()) {
      if (context.isStopped())
        return null;
      final long groupId = e.getValue();
      LongArray rows = groupRowIds.get(e.getKey());
      if (rows == null)
        continue;

      // Because an exclusive group is a row's only group, its member subtrees can be moved as they
      // are; touch records that this driver placed the row.
      if (grouperFunction.isExclusiveGroup(e.getKey())) {
        // exclusive groups take the original subtrees from the input forest instead of copies
        for (LongIterator it : rows) {
          subtree.addUnderGroup(groupId, forest.subtree(it.value()));
          context.touch(it.value());
        }
      } else {
        for (LongIterator r : rows) {
          // different groups may contain same subtrees, copy, don't move!
          subtree.addUnderGroup(groupId, copySubtree(forest.subtree(r.value()), groupId, context));
        }
      }
    }

    return subtree;
  }

  /**
   * Copies a subtree row by row under a new parent. unders[d] holds the copy that is the parent
   * for depth d, and unders[0] is the new parent. Example: depths a0 b1 c1 give a' under the
   * group, then b' and c' both under a', and slot 2 holds b' and then c'.
   */
  private Forest copySubtree(Forest forest, long under, RefreshContext context) {
    context.rearrangeGenerators(forest);

    LongArray rows = new LongArray(forest.size());
    IntArray depths = new IntArray(forest.size());
    LongArray pv = new LongArray();
    LongLongOpenHashMap map = new LongLongOpenHashMap();
    LongArray unders = new LongArray();
    unders.add(under);
    for (int i = 0; i < forest.size(); i++) {
      long originalId = forest.getRow(i);
      int depth = forest.getDepth(i);
      StructureRow row = context.getRow(originalId);
      pv.clear();
      // Provenance ids of generator rows already copied in this subtree are mapped to their
      // copies; pre-order means a generator is always copied before its descendants.
      mapProvenance(context.getProvenance(originalId), map, pv);
      long copyId = context.copyRow(row, unders.get(depth));
      context.importRow(copyId, pv);
      if (context.isAdjusted(originalId))
        context.markAdjusted(copyId);
      rows.add(copyId);
      depths.add(depth);

      // The stack grows when the walk goes one level deeper; otherwise the slot is overwritten, so
      // deeper slots left from earlier branches are never read before being rewritten.
      if (unders.size() == depth + 1)
        unders.add(copyId);
      else
        unders.set(depth + 1, copyId);
      if (StructureRows.isGenerator(row))
        map.put(originalId, copyId);
    }

    return new ArrayForest(rows, depths, true);
  }

  @Override
  public boolean canHandleActions() {
    // Builds a handler just to test for one, so an error while creating it counts as unable to
    // handle actions.
    return getActionHandler() != null;
  }

  @Nullable
  private ActionHandler.GrouperActionHandler getActionHandler() {
    if (myGenerator instanceof ActionHandlingGenerator.Grouper) {
      try {
        ActionHandler.GrouperActionHandler handler =
          ((ActionHandlingGenerator.Grouper) myGenerator).createActionHandler(myParameters);
        if (handler == null)
          return null;
        // The wrapper turns handler exceptions into a logged error and a blocked action.
        return new SafeHandler(handler);
      } catch(Exception | LinkageError e) {
        logGeneratorError("createActionHandler", e);
        return null;
      }
    }
    return null;
  }

  @Override
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull ActionContext context) {
    return action.accept(new GetActionOptions(context));
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull ActionContext context) {
    action.accept(new HandleDomainAction(context));
  }

  @Override
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {
    // The raw level parameter is stored, so the form may hold null where generation would use 1.
    form.put("level", StructureUtil.getSingleParameterInteger(myParameters, "level"));
    form.put("includeGroups", StructureUtil.getSingleParameterBoolean(myParameters, "includeGroups"));
  }

  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors, I18nHelper i18n)
  {
    Integer level = StructureUtil.getSingleParameterInteger(form, "level");
    params.put("level", level);
    params.put("includeGroups", StructureUtil.getSingleParameterBoolean(form, "includeGroups"));
    // Rejects a level of zero or less, and non-blank text that does not parse as an integer. Blank
    // text passes, and generation then uses level 1.
    if ((level != null && level <= 0)
      || (level == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "level"))))
    {
      errors.addError("level", i18n.getText("s.gen.grp.error.level"));
    }
  }

  @Override
  @Nullable
  public String getSemanticLabel() {
    try {
      return myGenerator.getSemanticLabel(myParameters);
    } catch(Exception | LinkageError e) {
      logGeneratorError("getSemanticLabel", e);
      return null;
    }
  }

  /**
   * Keeps an ordered map from group row id to the subtrees placed under it; a null value marks a
   * group with no members yet.
   */
  private static class GroupedSubtree {
    private final LinkedHashMap<Long, ForestBuffer> mySubtrees = new LinkedHashMap<>();

    public void addGroup(long groupId) {
      mySubtrees.put(groupId, null);
    }

    public void addUnderGroup(long groupId, Forest subtree) {
      ForestBuffer forest = mySubtrees.get(groupId);
      if (forest == null) {
        mySubtrees.put(groupId, new ForestBuffer(subtree));
      } else {
        forest.appendForest(subtree);
      }
    }

    /**
     * Writes each group row at depth, followed by its member rows with their depths offset by
     * depth + 1, so member roots at depth 0 sit directly under their group. The rows and depths
     * are written straight into the target's lists.
     */
    public void collectSubtreeTo(ForestBuffer forest, int depth) {
      int childDepth = depth + 1;
      for (Map.Entry<Long, ForestBuffer> groupForestsPair : mySubtrees.entrySet()) {
        forest.append(groupForestsPair.getKey(), depth);
        ForestBuffer subtree = groupForestsPair.getValue();
        if (subtree != null) {
          forest.getRows().addAll(subtree.getRows());
          for (IntIterator d : subtree.getDepths())
            forest.getDepths().add(childDepth + d.value());
        }
      }
    }

    @Override
    public String toString() {
      return mySubtrees.toString();
    }
  }

  /**
   * Pairs the forest with a hash index on its row ids, so a row's position can be found without a
   * linear scan.
   */
  private static class IndexedForest {
    private final Forest myForest;
    private final LongListHashIndex myRowIndex;

    private IndexedForest(Forest forest) {
      myForest = forest;
      myRowIndex = new LongListHashIndex(forest.getRows());
    }

    public Forest subtree(long row) {
      int idx = myRowIndex.indexOf(row);
      return myForest.subtreeAtIndex(idx);
    }

    public int getRowDepth(long row) {
      if (row == 0)
        return -1;
      int index = myForest.indexOf(row);
      return index < 0 ? -1 : myForest.getDepth(index);
    }

    /**
     * Scans forward from the parent's position, skipping deeper rows and yielding rows exactly one
     * level deeper, and it ends at the first shallower or equal row. For root 0 the search depth
     * is 0, so the roots are yielded. Example: depths 0,1,2,1,0 give the children of index 0 at
     * indexes 1 and 3.
     */
    public LongIterator getChildren(long row) {
      final int idx = myRowIndex.indexOf(row);
      assert row == 0 || idx >= 0 : "row " + row + " not presented in forest";
      return new LongFindingIterator() {
        int depthToSearch = (row == 0 ? -1 : myForest.getDepth(idx)) + 1;
        int curIdx = idx;

        @Override
        protected boolean findNext() throws ConcurrentModificationException {
          curIdx++;
          while (curIdx < myForest.size() && myForest.getDepth(curIdx) > depthToSearch)
            curIdx++;
          if (curIdx < myForest.size() && myForest.getDepth(curIdx) == depthToSearch) {
            myNext = myForest.getRow(curIdx);
            return true;
          }
          return false;
        }
      };
    }

    public Forest getSourceForest() {
      return myForest;
    }
  }

  /**
   * Holds rows and depths in parallel lists that must stay the same length; the getters return the
   * live lists, and callers write through them.
   */
  private static class ForestBuffer {
    private final LongArray myRows;
    private final IntArray myDepths;

    public ForestBuffer(int size) {
      myRows = new LongArray(size);
      myDepths = new IntArray(size);
    }

    public ForestBuffer(Forest forest) {
      this(forest.size());
      appendForest(forest);
    }

    private void appendForest(Forest forest) {
      if (forest != null) {
        myRows.addAll(forest.getRows());
        myDepths.addAll(forest.getDepths());
      }
    }

    public WritableLongList getRows() {
      return myRows;
    }

    public WritableIntList getDepths() {
      return myDepths;
    }

    public void append(long row, int depth) {
      myRows.add(row);
      myDepths.add(depth);
    }

    public boolean isEmpty() {
      return myRows.isEmpty();
    }

    public void clear() {
      myRows.clear();
      myDepths.clear();
    }
  }

  /**
   * Works out what this driver proposes in response to a user action. A secondary option is an
   * extra action that follows the first, optional is one the user may choose, and none means that
   * this grouper is not involved.
   */
  private class GetActionOptions implements DomainAction.Visitor<ActionOptions> {
    private final ActionContext myContext;

    public GetActionOptions(ActionContext context) {
      myContext = context;
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Add add) {
      // With includeGroups set, adds are never redirected into groups.
      if (getIncludeGroups())
        return ActionOptions.none();
      StructureRow groupTo = findMyGroup(add.getPositionTo().getUnder());
      return groupTo == null ?
        ActionOptions.none() :
        ActionOptions.secondary(DomainAction.add(add.getFragment(), PositionImpl.under(groupTo)));
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Copy copy) {
      if (getIncludeGroups())
        return ActionOptions.none();
      StructureRow groupTo = findMyGroup(copy.getPositionTo().getUnder());
      if (groupTo == null)
        return ActionOptions.none();
      assert copy.getOriginalRows().containsKeys(copy.getFragment().getForest().getRows());
      return ActionOptions.secondary(
        DomainAction.copy(copy.getFragment(), PositionImpl.under(groupTo), copy.getOriginalRows()));
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Move move) {
      StructureRow row = move.getRow();
      // Actions on a group row made by this driver concern the group itself: a reorder may be kept
      // at the top level or turned into a disown, and any other move becomes a disown.
      if (isCreatedByMe(row, myContext)) {
        if (GfsUtil.isReorder(move)) {
          return ActionOptions.options(
            DomainAction.move(row, ImmutableItemForest.EMPTY, underZero(move.getPositionFrom()), underZero(move.getPositionTo())),
            DomainAction.disown(row, ImmutableItemForest.EMPTY, underZero(move.getPositionFrom())));
        } else {
          return ActionOptions.secondary(DomainAction.disown(row, ImmutableItemForest.EMPTY, underZero(move.getPositionFrom())));
        }
      }
      StructureRow groupFrom = findMyGroup(move.getPositionFrom().getUnder());
      StructureRow groupTo = findMyGroup(move.getPositionTo().getUnder());
      // Staying within one group, or moving between two places outside any of this driver's
      // groups, needs nothing from the grouper.
      if (sameGroup(groupFrom, groupTo))
        return ActionOptions.none();
      if (getIncludeGroups() && (groupTo == null || !isTouchedByMe(row, myContext)))
        return ActionOptions.none();
      if (groupFrom != null && groupTo != null) {
        // Moving between two of this driver's groups is offered only for rows this grouper placed
        // or that were added by hand.
        if (isTouchedByMe(row, myContext) || myContext.isManuallyAddedRow(row))
          return ActionOptions.secondary(DomainAction.move(row, ImmutableItemForest.EMPTY, PositionImpl.under(groupFrom), PositionImpl.under(groupTo)));
        return ActionOptions.none();
      } else if (groupTo != null) {
        return ActionOptions.secondary(DomainAction.add(move.getFragment(), PositionImpl.under(groupTo)));
      } else if (groupFrom != null) {
        if (isTouchedByMe(row, myContext))
          return ActionOptions.optional(DomainAction.remove(row, ImmutableItemForest.EMPTY, PositionImpl.under(groupFrom)));
        else
          return ActionOptions.none();
      } else {
        return ActionOptions.none();
      }
    }

    private boolean sameGroup(StructureRow row1, StructureRow row2) {
      // Two null rows count as the same group; otherwise groups match when their item ids are
      // equal.
      return row1 == row2 || row1 != null && row2 != null && Util.equals(row1.getItemId(), row2.getItemId());
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Remove remove) {
      StructureRow row = remove.getRow();
      if (isCreatedByMe(row, myContext))
        return ActionOptions.secondary(DomainAction.remove(row, ImmutableItemForest.EMPTY, underZero(remove.getPositionFrom())));
      if (getIncludeGroups())
        return ActionOptions.none();
      if (isTouchedByMe(row, myContext)) {
        StructureRow groupFrom = findMyGroup(remove.getPositionFrom().getUnder());
        if (groupFrom != null)
          return ActionOptions.optional(DomainAction.remove(row, ImmutableItemForest.EMPTY, PositionImpl.under(groupFrom)));
      }
      return ActionOptions.none();
    }

    /**
     * Walks from the target row toward the root while rows are made by groupers, and returns the
     * first row this driver created. The walk stops at a non-grouper row, or at a grouper row
     * whose provenance after its first entry names another grouper.
     */
    private StructureRow findMyGroup(StructureRow under) {
      LongArray path = myContext.currentForest().getPath(under.getRowId());
      if (path.isEmpty())
        return null;
      path.reverse();
      for (LongIterator it : path) {
        GeneratorDriver creator = myContext.getCreator(it.value());
        if (!(creator instanceof GrouperDriver))
          break;
        if (creator.getRowId() == myRowId)
          return myContext.getRow(it.value());

        LongList pv = myContext.getProvenance(it.value());
        // stop if the row's provenance includes another grouper
        for (int i = 1; i < pv.size(); i++) {
          if (myContext.getGenerator(pv.get(i)) instanceof GrouperDriver)
            return null;
        }
      }
      return null;
    }

    private StructurePosition underZero(StructurePosition position) {
      // Keeps the sibling anchors but moves the parent to row zero, so actions on group rows are
      // expressed at the top level.
      return PositionImpl.position(StructureRow.ROW_ZERO, position.getAfter(), position.getBefore());
    }
  }

  private class HandleDomainAction implements DomainAction.Visitor<Void> {
    private final ActionContext myContext;

    public HandleDomainAction(ActionContext context) {
      myContext = context;
    }

    @Override
    public Void visit(@NotNull DomainAction.Add add) {
      // When action handling is disabled, an add is ignored without blocking, while a copy below
      // is blocked.
      if (!isActionHandlingDisabled())
        visitAdd(add);
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Copy copy) {
      if (isActionHandlingDisabled()) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
      } else {
        visitAdd(copy.asAdd());
      }
      return null;
    }

    private void visitAdd(@NotNull DomainAction.Add add) {
      ActionHandler.GrouperActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(add, myContext));
        return;
      }
      ItemForest fragment = add.getFragment();
      StructureRow under = add.getPositionTo().getUnder();
      // Each root of the fragment goes to the handler with no source group, and the loop stops at
      // the first blocked outcome.
      for (LongIterator it : fragment.getForest().getRoots()) {
        StructureRow row = fragment.getRow(it.value());
        handler.moveGroupedItem(row, null, under, myContext);
        if (myContext.getOutcome() == Outcome.BLOCKED)
          break;
      }
    }

    @Override
    public Void visit(@NotNull DomainAction.Move move) {
      if (isActionHandlingDisabled()) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        return null;
      }
      StructureRow moved = move.getRow();
      ActionHandler.GrouperActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(move, myContext));
      } else if (isCreatedByMe(moved, myContext)) {
        // Moving a group row made by this driver means reordering groups, so it goes to
        // reorderGroup instead of moveGroupedItem.
        handler.reorderGroup(moved, move.getPositionFrom(), move.getPositionTo(), myContext);
      } else {
        StructureRow from = move.getPositionFrom().getUnder();
        StructureRow to = move.getPositionTo().getUnder();
        // These asserts match the move options offered by GetActionOptions for rows between two of
        // this driver's groups.
        assert isTouchedByMe(moved, myContext) || myContext.isManuallyAddedRow(moved);
        assert isCreatedByMe(from, myContext);
        assert isCreatedByMe(to, myContext);
        handler.moveGroupedItem(moved, from, to, myContext);
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Remove remove) {
      if (isCreatedByMe(remove.getRow(), myContext)) {
        // A group row cannot be removed or disowned directly; only the message depends on which of
        // the two was requested.
        myContext.block(StructureUtil.getTextInCurrentUserLocale(remove.isDisown() ? "s.ext.gen.grouper.block.move-group" :
            "s.ext.gen.grouper.block.remove-group"));
        return null;
      }
      ActionHandler.GrouperActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(remove, myContext));
      } else {
        // A member leaves its group by moving to no target group.
        handler.moveGroupedItem(remove.getRow(), remove.getPositionFrom().getUnder(), null, myContext);
      }
      return null;
    }
  }

  /**
   * Wraps the generator's handler so that an exception or LinkageError is logged and turned into a
   * blocked action instead of propagating.
   */
  private class SafeHandler implements ActionHandler.GrouperActionHandler {
    private final ActionHandler.GrouperActionHandler myUnsafe;

    public SafeHandler(ActionHandler.GrouperActionHandler unsafe) {
      myUnsafe = unsafe;
    }

    @Override
    public void moveGroupedItem(@NotNull StructureRow item, @Nullable StructureRow from, @Nullable StructureRow to,
      @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.moveGroupedItem(item, from, to, context);
      } catch(Exception | LinkageError e) {
        logGeneratorError("moveGroupedItem", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from,
      @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.reorderGroup(group, from, to, context);
      } catch(Exception | LinkageError e) {
        logGeneratorError("reorderGroup", e);
        blockWithGeneratorError(context);
      }
    }
  }

  @Nullable
  public static LongSizedIterable getGroupingLevel(StructureGenerator.GenerationContext ctx) {
    return (LongSizedIterable) ctx.getTempObject("rows-to-group");
  }
}
