/*
 * Groups rows of a forest under generated group rows, and turns user edits on those groups into
 * calls to the grouping generator. generate walks the input down to the configured level through
 * IndexedForest and collects the rows to group. It asks the generator's grouper function for their
 * groups, builds group rows, and writes the result back into the input through ForestBuffer and
 * GroupedSubtree. Members of exclusive groups are moved with their subtrees, while members of
 * non-exclusive groups get a copied subtree under each group. For edits, GetUpdateOptions derives
 * the secondary updates an edit implies, and HandleDomainUpdate applies edits through the
 * generator's handler wrapped in SafeHandler.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ImmutableItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilderImpl;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.services2g.row.TransientRow;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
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

/**
 * Driver for one grouper generator; it relies on the inherited generator, parameters and row id.
 */
public final class GrouperDriver extends GeneratorDriver<StructureGenerator.Grouper> {

  GrouperDriver(ResolvedGenerator<? extends StructureGenerator.Grouper> rg, long generatorId) {
    super(rg, generatorId);
  }

  /**
   * Replaces the input forest with its grouped form. If the grouper function can't be created, is
   * null, or generation throws, the method returns before input.set, so the input stays as it was.
   */
  @Override
  public void generate(ArrayForest input, final RefreshContext context) {
    final StructureGenerator.Grouper.GrouperFunction grouperFunction;
    try {
      grouperFunction = myGenerator.createGrouperFunction(myParameters, context);
      if (grouperFunction == null) {
        return;
      }
    } catch (Exception | LinkageError e) {
      logGeneratorError("createGrouperFunction", e);
      return;
    }

    int level = getLevel();
    boolean includeGroups = StructureUtil.getSingleParameterBoolean(myParameters, "includeGroups");

    // Initial capacity is the input size; the buffer grows when group rows are added.
    ForestBuffer buffer = new ForestBuffer(input.size());
    try {
      // Starts at the virtual root 0 as level 1, so level 1 groups the top-level rows, level 2
      // groups their children, and so on.
      generate0(new IndexedForest(input), 0, 1, level, includeGroups, context, buffer, grouperFunction);
    } catch (Exception | LinkageError e) {
      logGeneratorError("generate0", e);
      return;
    }
    input.set(buffer.getRows(), buffer.getDepths(), true);
  }

  /**
   * @return grouping level, 1 by default
   */
  public int getLevel() {
    Integer level = StructureUtil.getSingleParameterInteger(myParameters, "level");
    return StructureUtil.nn(level, 1);
  }

  /**
   * Walks the children of the root down to the target level. Rows found at the target level
   * are grouped; all other rows are copied to the buffer as they are.
   */
  private void generate0(IndexedForest input, long root, int currentLevel, int targetLevel, boolean includeGroups,
      RefreshContext context, ForestBuffer buffer, StructureGenerator.Grouper.GrouperFunction grouperFunction)
  {
    ForestBuffer rowIdsToGroup = new ForestBuffer(0);
    // Rows above the target level are kept and searched deeper; rows at the target level are
    // candidates for grouping.
    boolean continueDive = currentLevel < targetLevel;
    int childDepth = input.getRowDepth(root) + 1;
    for (LongIterator iterator : input.getChildren(root)) {
      long childRowId = iterator.value();
      // Unless includeGroups is set, a row made by any grouper is transparent: it is kept and its
      // children are searched at the same level. Nested groupers therefore group the rows inside
      // earlier groups, not the groups themselves.
      boolean diveIntoGroup = !includeGroups && (context.getCreator(childRowId) instanceof GrouperDriver);
      boolean isGenerator = RowUtil.isGenerator(context.getRow(childRowId));
      // Generator rows are never grouped; they stay where they are.
      boolean regroup = !continueDive && !diveIntoGroup && !isGenerator;
      (regroup ? rowIdsToGroup : buffer).append(childRowId, childDepth);
      if (continueDive || diveIntoGroup) {
        generate0(input, childRowId, currentLevel + (diveIntoGroup ? 0 : 1), targetLevel,
            includeGroups, context, buffer, grouperFunction);
      }
    }
    // Groups are written after all kept siblings and their subtrees. Example: with children A (a
    // generator), B and C at the target level, the output under the root is A, then the group rows
    // with B and C under them.
    if (!rowIdsToGroup.isEmpty()) {
      Map<ItemIdentity, LongArray> groupRowIds = getGroupRowIds(rowIdsToGroup.getRows(), context, grouperFunction);
      ItemForestBuilderImpl allGroupRows = new ItemForestBuilderImpl();
      grouperFunction.createGroupRows(Collections.unmodifiableSet(groupRowIds.keySet()), allGroupRows);
      GroupedSubtree groupedSubtree = regroup(
          input, root, allGroupRows.build(), groupRowIds, context, grouperFunction);
      // For the root 0 the depth is -1, so the groups land at depth 0.
      groupedSubtree.collectSubtreeTo(buffer, 1 + input.getRowDepth(root));
    }
  }

  /**
   * Maps each group to its member rows, keeping groups in first-seen order; a row with several
   * groups is listed under each. Example: r1 in {X} and r2 in {X, Y} give X=[r1, r2] and Y=[r2].
   */
  private Map<ItemIdentity, LongArray> getGroupRowIds(
      LongList rowsToGroup, RefreshContext context, StructureGenerator.Grouper.GrouperFunction grouperFunction)
  {
    Map<ItemIdentity, LongArray> groupRows = new LinkedHashMap<>();
    for (LongIterator rowIt : rowsToGroup) {
      StructureRow row = context.getRow(rowIt.value());
      Set<ItemIdentity> groups = grouperFunction.getGroups(row);
      assert groups != null && !groups.isEmpty();
      // checkExclusiveGroups always returns true, so it runs only when assertions are enabled, and
      // it fails through its own asserts.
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

  private boolean checkExclusiveGroups(Set<ItemIdentity> groups,
      StructureGenerator.Grouper.GrouperFunction grouperFunction)
  {
    // An exclusive group must be a row's only group, because an exclusive member is moved rather
    // than copied and can sit in only one place.
    if (groups.size() > 1) {
      for (ItemIdentity group : groups) {
        assert !grouperFunction.isExclusiveGroup(group) : group + " " + groups;
      }
    }
    return true;
  }

  /**
   * Creates the group rows and fills each with its member subtrees. Groups follow the order of the
   * roots built by createGroupRows, not the order of groupRowIds.
   */
  private GroupedSubtree regroup(
      IndexedForest forest, long under, ItemForest allGroupRows,
      Map<ItemIdentity, LongArray> groupRowIds, RefreshContext context,
      StructureGenerator.Grouper.GrouperFunction grouperFunction)
  {
    GroupedSubtree subtree = new GroupedSubtree();

    Map<ItemIdentity, Long> groupIds = new LinkedHashMap<>();
    for (LongIterator rootIt : allGroupRows.getForest().getRoots()) {
      StructureRow groupRow = allGroupRows.getRow(rootIt.value());
      // The virtual root 0 is passed as parent -1.
      long groupId = context.createRow(groupRow, under == 0 ? -1L : under);
      // Members are matched to group rows by the group row's item id. If two roots share an item
      // id, the later one receives the members and the earlier one stays empty.
      groupIds.put(groupRow.getItemId(), groupId);
      // The group is registered even without members, so empty groups still appear in the output.
      subtree.addGroup(groupId);
    }

    for (Map.Entry<ItemIdentity, Long> e : groupIds.entrySet()) {
      long groupId = e.getValue();
      // Rows whose group got no group row are not placed anywhere in the result.
      LongArray rows = groupRowIds.get(e.getKey());
      if (rows != null) {
        if (grouperFunction.isExclusiveGroup(e.getKey())) {
          // move the original subtree without copying and touch its root
          for (LongIterator rowIt : rows) {
            subtree.addUnderGroup(groupId, forest.subtree(rowIt.value()));
            context.touch(rowIt.value());
          }
        } else {
          // copy the subtree under each non-exclusive group
          for (LongIterator rowIt : rows) {
            subtree.addUnderGroup(groupId, copySubtree(forest.subtree(rowIt.value()), groupId, context));
          }
        }
      }
    }

    return subtree;
  }

  /**
   * Copies each row of a preorder subtree under the given parent and returns the copies with the
   * same depths.
   */
  private Forest copySubtree(Forest forest, long under, RefreshContext context) {
    context.rearrangeGenerators(forest);

    LongArray rows = new LongArray(forest.size());
    IntArray depths = new IntArray(forest.size());
    LongArray pv = new LongArray();
    LongLongOpenHashMap map = new LongLongOpenHashMap();
    // unders[d] is the parent for a row at depth d. Index 0 holds the group, and the copy made at
    // depth d becomes the parent for depth d+1.
    LongArray unders = new LongArray();
    unders.add(under);
    // Example: depths 0,1,1,0 under group g give the parents g, c0, c0, g, where c0 is the copy of
    // the first row.
    for (int i = 0; i < forest.size(); i++) {
      long originalId = forest.getRow(i);
      int depth = forest.getDepth(i);
      StructureRow row = context.getRow(originalId);
      pv.clear();
      for (LongIterator provIt : context.getProvenance(originalId)) {
        // Provenance that points to a generator row already copied in this subtree is redirected
        // to that copy. lget returns the value found by the containsKey call just before it.
        pv.add(map.containsKey(provIt.value()) ? map.lget() : provIt.value());
      }
      long copyId = context.copyRow(row, pv, unders.get(depth));
      rows.add(copyId);
      depths.add(depth);
      // The stack grows by one when the walk first goes a level deeper; otherwise the slot is
      // overwritten, which leaves any deeper slots stale until they are overwritten too.
      if (unders.size() == depth + 1) {
        unders.add(copyId);
      } else {
        unders.set(depth + 1, copyId);
      }

      // Only generator rows are recorded, because only they are looked up as provenance.
      if (RowUtil.isGenerator(row)) {
        map.put(originalId, copyId);
      }
    }
    return new ArrayForest(rows, depths, true);
  }

  @Override
  public boolean canHandleUpdates() {
    // Builds a handler only to test it for null, so a handler whose creation fails counts as not
    // handling updates.
    return getUpdateHandler() != null;
  }

  /**
   * Creates a new handler on each call. A generator without update support, a null handler and a
   * failing createUpdateHandler all give null; the failure is also logged.
   */
  private UpdateHandlingGenerator.Grouper.GrouperUpdateHandler getUpdateHandler() {
    // the handler is wrapped into SafeHandler, which logs generator errors and blocks the update
    if (myGenerator instanceof UpdateHandlingGenerator.Grouper) {
      try {
        UpdateHandlingGenerator.Grouper.GrouperUpdateHandler handler =
          ((UpdateHandlingGenerator.Grouper) myGenerator).createUpdateHandler(myParameters);
        if (handler == null) {
          return null;
        }
        return new SafeHandler(handler);
      } catch (Exception | LinkageError e) {
        logGeneratorError("createUpdateHandler", e);
      }
    }
    return null;
  }

  @Override
  public UpdateOptions getUpdateOptions(@NotNull DomainUpdate update, @NotNull UpdateContext context) {
    return update.accept(new GetUpdateOptions(context));
  }

  @Override
  public void handleDomainUpdate(@NotNull DomainUpdate update, @NotNull UpdateContext context) {
    update.accept(new HandleDomainUpdate(context));
  }

  @Override
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {
    // Raw values are copied, so an unset level appears as null rather than as the default 1.
    form.put("level", StructureUtil.getSingleParameterInteger(myParameters, "level"));
    form.put("includeGroups", StructureUtil.getSingleParameterBoolean(myParameters, "includeGroups"));
  }

  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
      @NotNull ErrorCollection errors)
  {
    Integer level = StructureUtil.getSingleParameterInteger(form, "level");
    params.put("level", level);
    params.put("includeGroups", StructureUtil.getSingleParameterBoolean(form, "includeGroups"));

    // The level is rejected when it is zero or negative, or when text was entered that did not
    // parse as an integer. A blank field gives null and falls back to 1 in getLevel: "0" and "abc"
    // fail, "" passes. The params are written before this check either way.
    if ((level != null && level <= 0)
        || (level == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "level"))))
    {
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
      errors.addError("level", i18n.getText("s.gen.grp.error.level"));
    }
  }

  @Nullable
  @Override
  public String getSemanticLabel() {
    // Errors from the generator are logged and give no label instead of propagating.
    try {
      return myGenerator.getSemanticLabel(myParameters);
    } catch (Exception | LinkageError ex) {
      logGeneratorError("getSemanticLabel", ex);
      return null;
    }
  }

  /**
   * Ordered map from group row id to that group's member subtrees; a null value marks a group with
   * no members yet. Insertion order sets the output order.
   */
  private static class GroupedSubtree {
    private LinkedHashMap<Long, ForestBuffer> mySubtrees = new LinkedHashMap<Long, ForestBuffer>();

    public void addGroup(long groupId) {
      mySubtrees.put(groupId, null);
    }

    /**
     * Adding to an id that addGroup never registered appends that group at the end.
     */
    public void addUnderGroup(long groupId, Forest subtree) {
      ForestBuffer forest = mySubtrees.get(groupId);
      if (forest == null) {
        mySubtrees.put(groupId, new ForestBuffer(subtree));
      } else {
        forest.appendForest(subtree);
      }
    }

    /**
     * Writes each group row at depth, then its members with each member depth offset by depth + 1,
     * so a subtree root stored at depth 0 lands right under its group.
     */
    public void collectSubtreeTo(ForestBuffer forest, int depth) {
      int childDepth = depth + 1;
      for (Map.Entry<Long, ForestBuffer> groupForestsPair : mySubtrees.entrySet()) {
        forest.append(groupForestsPair.getKey(), depth);
        ForestBuffer subtree = groupForestsPair.getValue();
        if (subtree != null) {
          // Rows and depths go straight into the target's live lists, and both get one entry per
          // row, so the lists stay the same length.
          forest.getRows().addAll(subtree.getRows());
          for (IntIterator depthIt : subtree.getDepths()) {
            forest.getDepths().add(childDepth + depthIt.value());
          }
        }
      }
    }

    @Override
    public String toString() {
      return mySubtrees.toString();
    }
  }

  /**
   * Read-only view of the input with a hash index from row id to position, used for subtree
   * lookups during the walk.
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
      // Row 0 is the virtual root above the top level, so its depth is -1 and its children have
      // depth 0; a row not in the forest also gives -1.
      if (row == 0L) {
        return -1;
      }
      int index = myForest.indexOf(row);
      return index < 0 ? -1 : myForest.getDepth(index);
    }

    /**
     * Finds children by scanning forward from the row: deeper rows are skipped, and the scan stops
     * at the first row that is not deeper than the parent. Example: with depths 0,1,2,1,0, the row
     * at index 0 yields the rows at indexes 1 and 3 and stops at index 4.
     */
    public LongIterator getChildren(final long row) {
      final int idx = myRowIndex.indexOf(row);
      assert row == 0L || idx >= 0 : "row " + row + " not presented in forest";
      return new LongFindingIterator() {
        int depthToSearch = (row == 0L ? -1 : myForest.getDepth(idx)) + 1;
        int curIdx = idx;
        @Override
        protected boolean findNext() throws ConcurrentModificationException {
          curIdx++;
          while (curIdx < myForest.size() && myForest.getDepth(curIdx) > depthToSearch) {
            curIdx++;
          }
          if (curIdx < myForest.size() && myForest.getDepth(curIdx) == depthToSearch) {
            myNext = myForest.getRow(curIdx);
            return true;
          } else {
            return false;
          }
        }
      };
    }
  }

  /**
   * Two parallel lists in preorder, holding one row id and one depth per entry.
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
      myRows.addAll(forest.getRows());
      myDepths.addAll(forest.getDepths());
    }

    /**
     * Returns the live list; a caller that adds to it must also add to getDepths to keep entries
     * paired.
     */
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
  }

  /**
   * Works out which secondary updates an edit implies for this grouper, by finding whether the
   * source and target parents lie inside one of its groups.
   */
  private class GetUpdateOptions implements DomainUpdate.Visitor<UpdateOptions> {
    private final UpdateContext myContext;

    public GetUpdateOptions(UpdateContext context) {
      myContext = context;
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Add add) {
      // Adding under a row inside one of my groups becomes an add under that group row itself.
      StructureRow groupTo = findMyGroup(add.getPositionTo().getUnder());
      return groupTo == null ? UpdateOptions.none() :
          UpdateOptions.secondary(DomainUpdate.add(add.getFragment(), PositionImpl.under(groupTo)));
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Copy copy) {
      StructureRow groupTo = findMyGroup(copy.getPositionTo().getUnder());
      if (groupTo == null) {
        return UpdateOptions.none();
      } else {
        // get topmost original row (copy) id in the current forest
        // it is needed since we are going to copy that subtree
        assert(copy.getFragment().getForest().getRoots().size() == 1);
        assert(copy.getOriginalRows().containsKeys(copy.getFragment().getForest().getRows()));

        // The fragment has a single root. The loop follows original ids back until it reaches a
        // row present in the current forest or the zero row.
        final long rootId = copy.getFragment().getForest().getRow(0);
        StructureRow root = copy.getOriginalRows().get(rootId);

        Forest forest = myContext.currentForest();
        while (!isZero(root) && !forest.containsRow(root.getRowId())) {
          final long originalId = TransientRow.getOriginalId(root);
          root = myContext.getRow(originalId);
        }

        // If that row is marked as touched by this driver, the update stays a copy with its
        // original rows; otherwise it becomes a plain add under the group.
        if (isTouchedByMe(root, myContext)) {
          return UpdateOptions.secondary(
              DomainUpdate.copy(copy.getFragment(), PositionImpl.under(groupTo), copy.getOriginalRows()));
        } else {
          return UpdateOptions.secondary(DomainUpdate.add(copy.getFragment(), PositionImpl.under(groupTo)));
        }
      }
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Move move) {
      final StructureRow row = move.getRow();
      // A group row may move only within its current parent. The move is offered either as a
      // reorder among groups or as a disown, both with the parent replaced by the zero row.
      if (isCreatedByMe(row, myContext)) {
        if (move.getPositionFrom().getUnder().getRowId() == move.getPositionTo().getUnder().getRowId()) {
          return UpdateOptions.options(
              DomainUpdate.move(row, ImmutableItemForest.EMPTY,
                  underZero(move.getPositionFrom()), underZero(move.getPositionTo())),
              DomainUpdate.disown(row, ImmutableItemForest.EMPTY, underZero((move.getPositionFrom()))));
        } else {
          // groups are supposed to be reordered and disowned only inside the group
          return UpdateOptions.block(
              StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.move-group"));
        }
      } else {
        StructureRow groupFrom = findMyGroup(move.getPositionFrom().getUnder());
        StructureRow groupTo = findMyGroup(move.getPositionTo().getUnder());
        // Two null groups count as the same, so a move that stays outside my groups on both sides
        // implies nothing.
        if (sameGroup(groupFrom, groupTo)) {
          return UpdateOptions.none();
        } else {
          if (groupFrom == null) {
            // Entering a group becomes a secondary add under the target group.
            return UpdateOptions.secondary(DomainUpdate.add(move.getFragment(), PositionImpl.under(groupTo)));
          } else if (groupTo == null) {
            // Leaving all my groups makes removal from the old group optional.
            return UpdateOptions.optional(
                DomainUpdate.remove(row, ImmutableItemForest.EMPTY, PositionImpl.under(groupFrom)));
          } else {
            // we have groups on both sides
            // moving item to different groups is fine
            return UpdateOptions.secondary(DomainUpdate.move(row, ImmutableItemForest.EMPTY,
                PositionImpl.under(groupFrom), PositionImpl.under(groupTo)));
          }
        }
      }
    }

    private boolean sameGroup(StructureRow row1, StructureRow row2) {
      return row1 == row2 || row1 != null && row2 != null && Util.equals(row1.getItemId(), row2.getItemId());
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Remove remove) {
      final StructureRow row = remove.getRow();
      if (isCreatedByMe(row, myContext)) {
        return UpdateOptions.block(
            StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.remove-group"));
      } else if (isTouchedByMe(row, myContext)) {
        StructureRow groupFrom = findMyGroup(remove.getPositionFrom().getUnder());
        if (groupFrom != null) {
          return UpdateOptions.optional(
              DomainUpdate.remove(row, ImmutableItemForest.EMPTY, PositionImpl.under(groupFrom)));
        }
      }
      return UpdateOptions.none();
    }

    /**
     * Walks from the target row toward the root through rows made by grouper drivers and returns
     * the first row made by this driver. The walk stops at the first row made by any other
     * creator. Example: for the path root, X, G1 (mine), G2 (another grouper's), G1 is returned;
     * for root, G1, X the walk stops at X and gives null.
     */
    private StructureRow findMyGroup(StructureRow under) {
      Forest forest = myContext.currentForest();
      LongArray path = forest.getPath(under.getRowId());
      if (path.isEmpty()) {
        // no path to the target row
        return null;
      } else {
        path.reverse(); // from leaf to root
        for (LongIterator pathIt : path) {
          GeneratorDriver creator = myContext.getCreator(pathIt.value());
          if (!(creator instanceof GrouperDriver)) {
            break;
          }
          if (creator.getRowId() == myRowId) {
            // found my row
            return myContext.getRow(pathIt.value());
          }
        }
        return null;
      }

    }

    /**
     * Keeps the neighbours of the position but replaces its parent with the zero row.
     */
    private StructurePosition underZero(StructurePosition position) {
      return PositionImpl.position(StructureRow.ROW_ZERO, position.getAfter(), position.getBefore());
    }
  }

  /**
   * Applies an edit through the generator's handler. A membership change is a moveGroupedItem call
   * whose from is null when a row enters a group and whose to is null when it leaves one.
   */
  private class HandleDomainUpdate implements DomainUpdate.Visitor<Void> {
    private final UpdateContext myContext;

    public HandleDomainUpdate(UpdateContext context) {
      myContext = context;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Add add) {
      if (isUpdateHandlingDisabled()) return null;
      visitAdd(add);
      return null;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Copy copy) {
      if (isUpdateHandlingDisabled()) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
      } else {
        // A copy is handled as an add of the same fragment at the same position.
        visitAdd(DomainUpdate.add(copy.getFragment(), copy.getPositionTo()));
      }
      return null;
    }

    /**
     * Each fragment root enters the group under the target parent; the loop stops after the first
     * handler call that blocks the update.
     */
    private void visitAdd(@NotNull DomainUpdate.Add add) {
      UpdateHandlingGenerator.Grouper.GrouperUpdateHandler handler = getUpdateHandler();
      if (handler == null) {
        myContext.block(getNoUpdateHandlerMessage(add));
      } else {
        final ItemForest fragment = add.getFragment();
        final StructureRow under = add.getPositionTo().getUnder();
        for (LongIterator rootIt : fragment.getForest().getRoots()) {
          handler.moveGroupedItem(fragment.getRow(rootIt.value()), null, under, myContext);
          if (myContext.getOutcome() == Outcome.BLOCKED) {
            break;
          }
        }
      }
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Move move) {
      if (isUpdateHandlingDisabled()) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        return null;
      }
      final StructureRow moved = move.getRow();
      UpdateHandlingGenerator.Grouper.GrouperUpdateHandler handler = getUpdateHandler();
      if (handler == null) {
        myContext.block(getNoUpdateHandlerMessage(move));
      } else if (isCreatedByMe(moved, myContext)) {
        // reorder existing group
        handler.reorderGroup(moved, move.getPositionFrom(), move.getPositionTo(), myContext);
      } else {
        // change group
        final StructureRow from = move.getPositionFrom().getUnder();
        final StructureRow to = move.getPositionTo().getUnder();
        // The asserts expect a touched row moving between two rows made by this driver, the shape
        // of the move that GetUpdateOptions builds between groups.
        assert isTouchedByMe(moved, myContext);
        assert isCreatedByMe(from, myContext);
        assert isCreatedByMe(to, myContext);
        handler.moveGroupedItem(moved, from, to, myContext);
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Remove remove) {
      if (isCreatedByMe(remove.getRow(), myContext)) {
        // trying to remove existing group
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.remove-group"));
        return null;
      }
      UpdateHandlingGenerator.Grouper.GrouperUpdateHandler handler = getUpdateHandler();
      if (handler == null) {
        myContext.block(getNoUpdateHandlerMessage(remove));
      } else {
        // A null target means the row leaves the group it sat under.
        handler.moveGroupedItem(remove.getRow(), remove.getPositionFrom().getUnder(), null, myContext);
      }
      return null;
    }
  }

  /**
   * Forwards both operations unchanged. The catch also covers LinkageError, so a generator built
   * against incompatible classes blocks the edit instead of failing it.
   */
  private class SafeHandler implements UpdateHandlingGenerator.Grouper.GrouperUpdateHandler {
    private final UpdateHandlingGenerator.Grouper.GrouperUpdateHandler myUnsafe;

    public SafeHandler(UpdateHandlingGenerator.Grouper.GrouperUpdateHandler unsafe) {
      myUnsafe = unsafe;
    }

    @Override
    public void moveGroupedItem(@NotNull StructureRow item, @Nullable StructureRow from, @Nullable StructureRow to,
        @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.moveGroupedItem(item, from, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("moveGroupedItem", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to,
        @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.reorderGroup(group, from, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("reorderGroup", e);
        blockWithGeneratorError(context);
      }
    }
  }
}
