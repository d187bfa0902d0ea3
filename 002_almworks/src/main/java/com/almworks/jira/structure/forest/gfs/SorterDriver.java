/*
 * Reorders the sibling rows of a forest using a pluggable sort generator, and turns user moves and
 * additions among sorted rows into reorder requests for that generator's action handler. During
 * generation, reorder groups every row's children by parent in one downwards scan and sorts the
 * groups whose level lies inside the from..to range. It then rebuilds the row and depth arrays
 * depth-first, copying subtrees below the "to" level unchanged from the old forest. The comparator
 * keeps automation rows first and rows the applicability checker rejects last, and "desc" flips
 * only the generator's own comparison. Two inner visitors share the same level range, "desc" flag
 * and checker to choose action options and to carry out moves and additions.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.structure.commons.util.Break;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SorterDriver extends GeneratorDriver<StructureGenerator.Sorter> {
  public static final String CAN_REVERSE = "canReverse";

  /**
   * Sentinel returned when obtaining the checker throws. Callers compare it by identity, which
   * keeps it distinct from null, and a null checker makes every row applicable.
   */
  private static final StructureGenerator.ApplicabilityChecker CHECKER_ERROR = (row) -> false;

  protected SorterDriver(ResolvedGenerator<? extends StructureGenerator.Sorter> rg, long generatorId) {
    super(rg, generatorId);
  }

  @Override
  public void generate(@NotNull ArrayForest input, @NotNull GeneratorDriver.RefreshContext context) {
    // A null sorter means the generator failed or gave no compare function, so the forest is left
    // unchanged. An empty forest has nothing to sort.
    SiblingsSorter sort = getSiblingsSorter(context);
    if (sort == null || input.isEmpty()) {
      return;
    }
    reorder(input, sort, context);
  }

  @Override
  public String getIconHtmlOrNull() {
    // Only a true "desc" parameter changes the icon; ascending passes a null direction.
    String direction = StructureUtil.getSingleParameterBoolean(getParameters(), "desc") ? "desc" : null;
    return getIconHtmlOrNull(direction);
  }

  @Nullable
  private SiblingsSorter getSiblingsSorter(@NotNull GeneratorDriver.RefreshContext context) {
    StructureGenerator.ApplicabilityChecker checker = getApplicabilityChecker(context);
    // A checker that threw disables sorting entirely instead of treating every row as applicable.
    if (checker == CHECKER_ERROR) {
      return null;
    }

    StructureGenerator.Sorter.CompareFunction f = getCompareFunction(context);
    if (f == null) {
      return null;
    }

    // The flag only swaps the arguments of the generator's function below, so automation and
    // non-applicable rows are placed the same way in both directions.
    boolean asc = !StructureUtil.getSingleParameterBoolean(myParameters, "desc");

    Comparator<StructureRow> cmp = (r1, r2) -> {
      // Comparisons run inside List.sort, so a stop unwinds the whole sort through Break; reorder
      // catches it and leaves the forest untouched.
      if (context.isStopped()) {
        throw new Break();
      }

      // Returning 0 for two automation rows keeps their original order, because List.sort is
      // stable.
      boolean a1 = CoreIdentities.isAutomation(r1.getItemId());
      boolean a2 = CoreIdentities.isAutomation(r2.getItemId());

      // preserve automation order
      if (a1 && a2) {
        return 0;
      }
      // automation always on top
      if (a1) {
        return -1;
      }
      if (a2) {
        return 1;
      }

      // Example: with a checker rejecting A, rows A, C, B (where B sorts before C) become B, C, A
      // in ascending order.
      boolean c1 = checker == null || checker.isApplicableTo(r1);
      boolean c2 = checker == null || checker.isApplicableTo(r2);

      // preserve order of non-comparable rows
      if (!c1 && !c2) {
        return 0;
      }
      // non-comparable rows on bottom
      if (!c1) {
        return 1;
      }
      if (!c2) {
        return -1;
      }

      return asc ? f.compare(r1, r2) : f.compare(r2, r1);
    };

    // The returned sorter ignores its context argument and sorts the row list in place.
    return (rows, ctx) -> rows.sort(cmp);
  }

  @Nullable
  private StructureGenerator.ApplicabilityChecker getApplicabilityChecker(
    @NotNull StructureGenerator.Context context)
  {
    try {
      // Generator failures, including linkage errors, are logged and turned into the sentinel
      // instead of propagating.
      return myGenerator.getApplicabilityChecker(myParameters, context);
    } catch (Exception | LinkageError e) {
      logGeneratorError("getApplicabilityChecker", e);
      return CHECKER_ERROR;
    }
  }

  @Nullable
  private StructureGenerator.Sorter.CompareFunction getCompareFunction(@NotNull GeneratorDriver.RefreshContext context) {
    try {
      return myGenerator.getCompareFunction(myParameters, context);
    } catch (Exception | LinkageError e) {
      logGeneratorError("getCompareFunction", e);
      // getSiblingsSorter treats this null as "do not sort".
      return null;
    }
  }

  protected void reorder(@NotNull ArrayForest input, @NotNull SiblingsSorter siblingsSorter,
    @NotNull GeneratorDriver.RefreshContext context)
  {
    // Levels count from 1 for top-level rows. A missing "from" defaults to 1, and a missing "to"
    // means no limit. Example: from=2, to=2 sorts only the children of top-level rows and keeps
    // everything below them in original order.
    int from = StructureUtil.nn(getLevelFrom(), 1);
    int to = StructureUtil.nn(getLevelTo(), Integer.MAX_VALUE);

    // map from row to its children row ids
    LongObjHppcOpenHashMap<LongArray> childrenMap = new LongObjHppcOpenHashMap<>();
    // map of subtree roots to [first..last) interval on the final level
    LongObjHppcOpenHashMap<IntArray> subtrees = new LongObjHppcOpenHashMap<>();
    // set of parents whose children should be sorted
    LongOpenHashSet requireReorder = new LongOpenHashSet();

    // Every visited row is appended to its parent's list, so each list starts in original forest
    // order. Top-level rows are collected under parent 0, the key that fillForest starts from.
    input.scanDownwards((control, row) -> {
      if (context.isStopped()) {
        control.cancel();
        return;
      }

      // getDepth is 0 for top-level rows, so level matches the 1-based from/to parameters.
      int level = control.getDepth() + 1;
      long parent = control.getParent();

      // Rows deeper than "to" are never visited, because their ancestor at level "to" skipped its
      // subtree.
      assert level <= to;

      if (childrenMap.containsKey(parent)) {
        childrenMap.lget().add(row);
      } else {
        // A parent is marked once, when its first child is seen, and only if that child's level
        // reaches "from". All children of one parent share a level, so the first child decides for
        // all of them.
        if (level >= from) {
          requireReorder.add(parent);
        }
        childrenMap.put(parent, LongArray.create(row));
      }

      // At the last sorted level the row's descendants are not scanned. Their index range in the
      // old arrays is saved so fillForest can copy them back. Example: a row at index 3 whose two
      // descendants occupy 4 and 5 gives index 4 and endIndex 6, so [4, 6) is stored.
      if (level == to) {
        assert !childrenMap.containsKey(row);
        int index = control.getIndex() + 1;
        int endIndex = control.skipSubtree();
        // if subtree is empty - don't need to protect it
        if (endIndex > index) {
          subtrees.put(row, IntArray.create(index, endIndex));
        }
      }
    });

    // A stop during the scan leaves the forest unchanged.
    if (context.isStopped()) {
      return;
    }

    // sortRows writes into the LongArray objects held by childrenMap, so the map itself carries
    // the new order into fillForest.
    try {
      for (LongIterator it : requireReorder) {
        assert childrenMap.containsKey(it.value());
        sortRows(childrenMap.get(it.value()), context, siblingsSorter);
      }
    } catch (Break e) {
      return;
    } catch (Exception | LinkageError e) {
      // Generator exceptions during sorting also abort without touching the forest.
      logGeneratorError("reorder", e);
      return;
    }

    // The old size is used as capacity because each scanned row is re-emitted under its parent and
    // each skipped subtree is copied back.
    LongArray rows = new LongArray(input.size());
    IntArray depths = new IntArray(input.size());

    // Starting from the virtual parent 0 at depth -1 gives top-level rows depth 0.
    fillForest(rows, depths, 0, -1, input, childrenMap, subtrees);
    input.set(rows, depths, true);
  }

  /**
   * Resolves each id to a StructureRow, sorts the rows, then overwrites rowIds slot by slot with
   * the sorted row ids. The list has exactly rowIds.size() entries, so every slot is rewritten.
   */
  private void sortRows(LongArray rowIds, RefreshContext context, SiblingsSorter siblingsSorter) {
    List<StructureRow> rows = new ArrayList<>(rowIds.size());
    for (LongIterator rowId: rowIds) {
      if (context.isStopped()) {
        throw new Break();
      }
      StructureRow row = context.getRow(rowId.value());
      // Non-automation rows are registered with context.touch before sorting; automation rows are
      // not.
      if (!StructureRows.isAutomation(row)) {
        context.touch(rowId.value());
      }
      rows.add(row);
    }
    siblingsSorter.sort(rows, context);

    int i = 0;
    for (StructureRow r : rows) {
      rowIds.set(i++, r.getRowId());
    }
  }

  /**
   * Recursive depth-first rebuild. A row with an entry in childrenMap emits its now-sorted
   * children at depth + 1 and recurses into each one. A row without an entry but with a saved
   * interval gets its old descendants copied back. Any other row is a leaf and adds nothing.
   */
  private void fillForest(LongArray rows, IntArray depths, long row, int depth, ArrayForest oldForest,
    LongObjMap<LongArray> childrenMap, LongObjHppcOpenHashMap<IntArray> subtrees)
  {
    LongArray children = childrenMap.get(row);
    int d1 = depth + 1;
    if (children != null) {
      for (LongIterator child: children) {
        long childRow = child.value();
        rows.add(childRow);
        depths.add(d1);
        fillForest(rows, depths, childRow, d1, oldForest, childrenMap, subtrees);
      }
    } else if (subtrees.containsKey(row)) {
      // restore subtree
      IntArray subtree = subtrees.lget();
      // Depths are copied as stored, which fits because the restored subtree's root also keeps its
      // original depth.
      int index = subtree.get(0);
      int endIndex = subtree.get(1);
      rows.addAll(oldForest.getRows().subList(index, endIndex));
      depths.addAll(oldForest.getDepths().subList(index, endIndex));
    }
  }

  private Integer getLevelTo() {
    return StructureUtil.getSingleParameterInteger(myParameters, "to");
  }

  private Integer getLevelFrom() {
    return StructureUtil.getSingleParameterInteger(myParameters, "from");
  }

  /**
   * True only when the generator implements the sorter action-handling interface and creating a
   * handler did not throw. A new handler is created on every call.
   */
  @Override
  public boolean canHandleActions() {
    return getActionHandler() != null;
  }

  /**
   * Always true, and exposed to the form under CAN_REVERSE.
   */
  public boolean canReverse() {
    return true;
  }

  /**
   * Returns a new handler each time, or null when the generator cannot handle actions or its
   * factory threw, which is logged.
   */
  private ActionHandler.SorterActionHandler getActionHandler() {
    if (myGenerator instanceof ActionHandlingGenerator.Sorter) {
      try {
        return ((ActionHandlingGenerator.Sorter) myGenerator).createActionHandler(myParameters);
      } catch (Exception | LinkageError e) {
        logGeneratorError("createActionHandler", e);
        return null;
      }
    }

    return null;
  }

  @Override
  protected String getKindSpecificNoActionHandlerMessage(DomainAction action, StructureGenerator.HandlingContext context) {
    return GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.sorter.block.no-handler");
  }

  /**
   * Dispatches to the GetActionOptions method matching the action's type.
   */
  @Override
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull GeneratorDriver.ActionContext context) {
    return action.accept(new GetActionOptions(context));
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull GeneratorDriver.ActionContext context) {
    action.accept(new HandleDomainAction(context));
  }

  /**
   * Writes the current parameters back into the form; an unset from or to is stored as null.
   */
  @Override
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {

    form.put("desc", StructureUtil.getSingleParameterBoolean(myParameters, "desc"));
    form.put("from", getLevelFrom());
    form.put("to", getLevelTo());
    form.put(CAN_REVERSE, canReverse());
  }

  @Override
  protected void addDriverDefaultFormParameters(@NotNull Map<String, Object> form) {
    form.put(CAN_REVERSE, canReverse());
  }

  /**
   * Copies from, to and desc into params even when they fail validation. Problems are collected in
   * errors, not thrown.
   */
  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors, I18nHelper i18n)
  {
    Integer from = StructureUtil.getSingleParameterInteger(form, "from");
    Integer to = StructureUtil.getSingleParameterInteger(form, "to");
    params.put("from", from);
    params.put("to", to);
    params.put("desc", StructureUtil.getSingleParameterBoolean(form, "desc"));

    // A level is rejected when it parses to zero or less, or when the field is non-blank but
    // yields no integer.
    if ((from != null && from <= 0) ||
        (from == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "from")))
    ) {
      errors.addError("from", i18n.getText("s.gen.sort.error.level"));
    }

    if ((to != null && to <= 0) ||
        (to == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "to")))
    ) {
      errors.addError("to", i18n.getText("s.gen.sort.error.level"));
    }

    // The range check runs only when both levels parsed and "to" is positive. Example: from=3,
    // to=2 adds a range error on "from", while to=0 gets only its own level error.
    if (from != null && to != null && to > 0 && from > to) {
      errors.addError("from", i18n.getText("s.gen.sort.error.range"));
    }
  }

  /**
   * Additions and copies that land in a sorted level are optional. Moves into a sorted level are
   * secondary when the moved row was touched by this generator, and otherwise become an optional
   * add of the moved fragment. Removals never involve this sorter.
   */
  private class GetActionOptions implements DomainAction.Visitor<ActionOptions> {
    private final GeneratorDriver.ActionContext myContext;

    public GetActionOptions(ActionContext context) {
      myContext = context;
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Add add) {
      if (isMyDomain(add.getPositionTo())) {
        return ActionOptions.optional(add);
      }
      return ActionOptions.none();
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Move move) {
      if (isMyDomain(move.getPositionTo()))  {
        return isTouchedByMe(move.getRow(), myContext)
          ? ActionOptions.secondary(move)
          : ActionOptions.optional(DomainAction.add(move.getFragment(), move.getPositionTo()));
      }
      return ActionOptions.none();
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Remove remove) {
      return ActionOptions.none();
    }

    private boolean isMyDomain(StructurePosition pos) {
      int levelFrom = StructureUtil.nn(getLevelFrom(), 1);
      int levelTo = StructureUtil.nn(getLevelTo(), Integer.MAX_VALUE);
      // The level of the target parent's children must fall inside the same from..to range that
      // reorder sorts, with the same defaults.
      int level = SorterDriver.this.getRelativeLevelUnder(pos.getUnder().getRowId(), myContext, false);
      return level >= levelFrom && level <= levelTo;
    }
  }

  /**
   * Carries out actions by calling the generator's handler with neighbour rows as anchors. For
   * descending sorts before and after are swapped, matching the swapped comparator arguments in
   * getSiblingsSorter.
   */
  private class HandleDomainAction implements DomainAction.Visitor<Void> {
    private final GeneratorDriver.ActionContext myContext;
    private final boolean myAscending;

    public HandleDomainAction(GeneratorDriver.ActionContext context) {
      myContext = context;
      myAscending = !StructureUtil.getSingleParameterBoolean(SorterDriver.this.myParameters, "desc");
    }

    @Override
    public Void visit(@NotNull DomainAction.Add add) {
      if (isActionHandlingDisabled()) {
        return null;
      }

      ActionHandler.SorterActionHandler handler = getActionHandler();
      ItemForest fragment = add.getFragment();

      // A checker failure blocks the whole addition.
      StructureGenerator.ApplicabilityChecker checker = getApplicabilityChecker(myContext);
      if (checker == CHECKER_ERROR) {
        blockWithGeneratorError(myContext);
        return null;
      }

      // Called for each parent group in the fragment. It walks that parent's children in order,
      // placing each sortable child after the previously processed sortable sibling.
      ForestParentChildrenVisitor forestVisitor = new ForestParentChildrenVisitor()
      {
        @Override
        public boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children) {
          StructureRow after;
          StructureRow before;

          // Only fragment roots use neighbours from the target position. Automation or
          // inapplicable neighbours are replaced by ROW_ZERO so they never serve as anchors.
          if (parent == 0) {
            after = add.getPositionTo().getAfter();
            before = add.getPositionTo().getBefore();

            if (StructureRows.isAutomation(after)) {
              after = StructureRow.ROW_ZERO;
            }

            if (StructureRows.isAutomation(before)) {
              before = StructureRow.ROW_ZERO;
            }

            if (checker != null) {
              if (!isZero(after) && !checker.isApplicableTo(after)) {
                after = StructureRow.ROW_ZERO;
              }

              if (!isZero(before) && !checker.isApplicableTo(before)) {
                before = StructureRow.ROW_ZERO;
              }
            }

          } else {
            // below the top level of the fragment there are no outside neighbours
            after = before = StructureRow.ROW_ZERO;
          }

          for (LongIterator it : children) {
            StructureRow row = fragment.getRow(it.value());

            // automation rows are skipped
            if (StructureRows.isAutomation(row)) {
              continue;
            }

            // same with non-applicable rows
            if (checker != null && !checker.isApplicableTo(row)) {
              continue;
            }

            // A row with no anchor on either side stays where it is. Example: the first sortable
            // child of a nested parent has both anchors zero, so no call is made, and the second
            // child is reordered after the first.
            if (!isZero(after) || !isZero(before)) {
              // A missing handler blocks once and stops processing this group.
              if (handler == null) {
                myContext.block(getNoActionHandlerMessage(add, myContext));
                break;
              } else if (myAscending) {
                handler.reorderItem(row, null, PositionImpl.position(StructureRow.ROW_ZERO, after, before), myContext);
              } else {
                // descending order: swap 'before' and 'after'
                handler.reorderItem(row, null, PositionImpl.position(StructureRow.ROW_ZERO, before, after), myContext);
              }
            }

            // the next row goes after this one
            after = row;
          }

          // Tells the forest walk whether the context is still unblocked.
          return myContext.getOutcome() != Outcome.BLOCKED;
        }
      };

      Forest forest = add.getFragment().getForest();
      try {
        // Nested groups are visited through the forest first. The roots are then visited
        // explicitly with parent 0, the only group whose anchors come from the target position.
        forest.visitParentChildrenUpwards(forestVisitor);
        forestVisitor.visit(forest, 0, forest.getRoots());
      } catch (Exception | LinkageError e) {
        logGeneratorError("visitAdd", e);
        blockWithGeneratorError(myContext);
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    @Override
    public Void visit(@NotNull DomainAction.Move move) {
      StructureRow row = move.getRow();

      // automation rows are not reordered
      if (CoreIdentities.isAutomation(row.getItemId())) {
        return null;
      }

      // A checker failure blocks the move.
      StructureGenerator.ApplicabilityChecker checker = getApplicabilityChecker(myContext);
      if (checker == CHECKER_ERROR) {
        blockWithGeneratorError(myContext);
        return null;
      }

      // Null means neither neighbour at the target is sortable by this generator, so the move is
      // not this sorter's concern.
      StructurePosition to = orderPosition(row, move.getPositionTo(), checker);

      if (to == null) {
        return null;
      }

      // An inapplicable moved row stays among the unsorted bottom rows and needs no reorder.
      // Placing a row directly after an inapplicable row is blocked, since such rows always sort
      // last.
      if (checker != null) {
        if (!checker.isApplicableTo(row)) {
          return null;
        }

        if (!isZero(to.getAfter()) && !checker.isApplicableTo(to.getAfter())) {
          myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.sorter.block.incomparable-last"));
          return null;
        }
      }

      // With action handling disabled, only an actual reorder is blocked; other moves pass
      // silently.
      if (isActionHandlingDisabled()) {
        if (GfsUtil.isReorder(move)) {
          myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        }
        return null;
      }

      ActionHandler.SorterActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(move, myContext));
        return null;
      }

      // The origin is normalized the same way and may be null when its neighbours are not
      // sortable.
      StructurePosition from = orderPosition(row, move.getAdjustedFrom(), checker);

      try {
        // Descending sorts invert both positions, swapping before and after, to match the swapped
        // comparator arguments.
        if (myAscending) {
          handler.reorderItem(row, from, to, myContext);
        } else {
          handler.reorderItem(row, invert(from), invert(to), myContext);
        }
      } catch (Exception | LinkageError e) {
        logGeneratorError("visitMove", e);
        blockWithGeneratorError(myContext);
      }

      // If neither the handler nor an earlier step set an outcome, the move is marked handled.
      if (myContext.getOutcome() == Outcome.NONE) {
        myContext.handle(null);
      }

      return null;
    }

    @Nullable
    private StructurePosition orderPosition(@NotNull StructureRow row,
      @NotNull StructurePosition pos, @Nullable StructureGenerator.ApplicabilityChecker checker)
    {
      StructureRow after = pos.getAfter();
      StructureRow before = pos.getBefore();

      Predicate<StructureRow> notTouched = r -> !isTouchedByMe(r, myContext);
      Predicate<StructureRow> adjusted = myContext::isAdjustedRow;
      Predicate<StructureRow> inapplicable = r -> checker != null && !checker.isApplicableTo(r);
      Predicate<StructureRow> notAutomation = r -> !CoreIdentities.isAutomation(r.getItemId());
      Predicate<StructureRow> notZero = r -> r.getRowId() != 0;

      // A neighbour is not sortable when it is a real, non-automation row that this generator did
      // not touch, or that was adjusted and fails the checker. Zero and automation rows count as
      // sortable here, so they reach the automation handling below.
      Predicate<StructureRow> notSortable = notTouched.or(adjusted.and(inapplicable)).and(notAutomation).and(notZero);

      // Both neighbours are foreign to this sort, so there is nothing to reorder.
      if (notSortable.test(after) && notSortable.test(before)) {
        return null;
      }

      // skipSiblings receives the predicate and returns a new position, whose neighbours are then
      // read again.
      pos = skipSiblings(row, pos, notSortable, myContext);

      after = pos.getAfter();
      before = pos.getBefore();

      // an automation neighbour can't serve as an anchor: drop it if the other side is a usable row
      if (StructureRows.isAutomation(after)) {
        // Example: an automation "after" with a real "before" row X leaves a position anchored
        // only before X. If before is zero or automation too, no anchor remains and null is
        // returned.
        if (isZero(before) || StructureRows.isAutomation(before)) {
          return null;
        } else {
          after = StructureRow.ROW_ZERO;
        }
      }

      if (StructureRows.isAutomation(before)) {
        if (isZero(after) || StructureRows.isAutomation(after)) {
          return null;
        } else {
          before = StructureRow.ROW_ZERO;
        }
      }

      // Under is always ROW_ZERO here; only the two neighbours are passed on as anchors.
      return PositionImpl.position(StructureRow.ROW_ZERO, after, before);
    }

    /**
     * Swaps before and after and keeps under. Null passes through, because the origin position
     * from orderPosition may be null.
     */
    @Contract("null -> null; !null -> !null")
    private StructurePosition invert(StructurePosition pos) {
      return pos == null ? null : PositionImpl.position(pos.getUnder(), pos.getBefore(), pos.getAfter());
    }

    /**
     * Removals never require reordering.
     */
    @Override
    public Void visit(@NotNull DomainAction.Remove remove) {
      return null;
    }
  }
}
