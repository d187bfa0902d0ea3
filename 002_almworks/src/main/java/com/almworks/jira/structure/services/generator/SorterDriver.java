/*
 * Reorders each group of siblings in a forest by a sort order that the resolved sorter generator
 * supplies, and turns user edits inside that order into calls to the generator's update handler.
 * generate builds a comparator from the generator's applicability checker and compare function,
 * then groups rows by parent in one downward scan. It sorts the groups whose level falls within
 * the from/to range and rebuilds the forest depth-first. Two inner visitors answer domain updates:
 * one decides which updates the sorter takes part in, and the other passes adds and moves to the
 * handler or blocks them.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api2g.forest.ForestScanControl;
import com.almworks.jira.structure.api2g.forest.ForestScanner;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of SORTER generators.
 */
public class SorterDriver extends GeneratorDriver<StructureGenerator.Sorter> {
  /** form parameter: whether the sort order can be reversed */
  public static final String CAN_REVERSE = "canReverse";

  /**
   * Sentinel returned by getApplicabilityChecker when the generator throws; callers compare
   * against it by identity and then stop sorting or block the update instead of using it.
   */
  private static final StructureGenerator.ApplicabilityChecker CHECKER_ERROR = new StructureGenerator.ApplicabilityChecker() {
    @Override
    public boolean isApplicableTo(StructureRow row) {
      return false;
    }
  };

  protected SorterDriver(ResolvedGenerator<? extends StructureGenerator.Sorter> rg, long generatorId) {
    super(rg, generatorId);
  }

  /**
   * Leaves the input unchanged when the generator fails, when it supplies no compare function, or
   * when there is nothing to sort.
   */
  @Override
  public void generate(@NotNull ArrayForest input, @NotNull RefreshContext context) {
    SiblingsSorter siblingsSorter = getSiblingsSorter(context);
    if (siblingsSorter == null || input.isEmpty())
      return;

    reorder(input, siblingsSorter, context);
  }

  /**
   * Returns null when the generator failed to supply a checker or did not supply a compare
   * function. A null checker means every row takes part in the ordering.
   */
  @Nullable
  private SiblingsSorter getSiblingsSorter(@NotNull RefreshContext context) {
    final StructureGenerator.ApplicabilityChecker checker = getApplicabilityChecker(context);
    if (checker == CHECKER_ERROR)
      return null;
    final StructureGenerator.Sorter.CompareFunction compareFunction = getCompareFunction(context);
    if (compareFunction == null)
      return null;
    // The "desc" parameter flips only the compare function, not the applicability split below, so
    // rejected rows sit last in both directions.
    final boolean ascending = !StructureUtil.getSingleParameterBoolean(myParameters, "desc");
    final Comparator<StructureRow> comparator = new Comparator<StructureRow>() {
      @Override
      public int compare(StructureRow row1, StructureRow row2) {
        boolean c1 = checker == null || checker.isApplicableTo(row1);
        boolean c2 = checker == null || checker.isApplicableTo(row2);
        // Two rejected rows compare equal, and because Collections.sort is stable they keep their
        // incoming order among themselves.
        if (!c1 && !c2)
          return 0;
        // A rejected row goes after any accepted row: with row1 rejected and row2 accepted, 1 is
        // returned.
        if (!c1)
          return 1;
        if (!c2)
          return -1;
        return ascending ? compareFunction.compare(row1, row2) : compareFunction.compare(row2, row1);
      }
    };
    return new SiblingsSorter() {
      @Override
      public void sort(List<StructureRow> rows, RefreshContext context) {
        Collections.sort(rows, comparator);
      }
    };
  }

  @Nullable
  private StructureGenerator.ApplicabilityChecker getApplicabilityChecker(@NotNull StructureGenerator.Context context) {
    try {
      return myGenerator.getApplicabilityChecker(myParameters, context);
    } catch (Exception | LinkageError e) {
      logGeneratorError("getApplicabilityChecker", e);
      return CHECKER_ERROR;
    }
  }

  @Nullable
  private StructureGenerator.Sorter.CompareFunction getCompareFunction(@NotNull RefreshContext context) {
    try {
      return myGenerator.getCompareFunction(myParameters, context);
    } catch (Exception | LinkageError e) {
      logGeneratorError("getCompareFunction", e);
      return null;
    }
  }

  /**
   * Works in three passes. A downward scan groups children by parent and cuts off everything below
   * level "to", each marked group is then sorted in place, and finally the forest is rebuilt from
   * the groups. If any sort throws, the method returns before input.set, so the input keeps its
   * old order.
   */
  protected void reorder(@NotNull ArrayForest input, @NotNull SiblingsSorter siblingsSorter, @NotNull RefreshContext context) {
    // A missing level means no limit: "from" defaults to 1 (the roots) and "to" defaults to
    // Integer.MAX_VALUE.
    final int from = StructureUtil.nn(getLevelFrom(), 1);
    final int to = StructureUtil.nn(getLevelTo(), Integer.MAX_VALUE);

    // childrenMap holds each parent's children in forest order, keyed by parent row with roots
    // under 0. subtrees holds, for each row at level "to", the index range of its descendants in
    // the input. requireReorder lists the parents whose groups must be sorted.
    final LongObjHppcOpenHashMap<LongArray> childrenMap = new LongObjHppcOpenHashMap<LongArray>();
    final LongObjHppcOpenHashMap<IntArray> subtrees = new LongObjHppcOpenHashMap<IntArray>();
    final LongOpenHashSet requireReorder = new LongOpenHashSet();
    input.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long row) {
        // Level of this row, counted from 1 at the roots.
        int depth = control.getDepth() + 1;
        long parent = control.getParent();
        assert depth <= to;
        if (childrenMap.containsKey(parent)) {
          childrenMap.lget().add(row);
        } else {
          // A group is marked once, when its first child is seen, and only if that child's level
          // is at least "from". Example with from = 2: the roots (level 1) keep their order, while
          // the children of every root are sorted.
          if (depth >= from)
            requireReorder.add(parent);
          childrenMap.put(parent, LongArray.create(row));
        }
        // At level "to" the descendants are skipped instead of grouped, which keeps the assertion
        // above true and leaves deeper groups unsorted. Their range [index, endIndex) is stored
        // only when it is non-empty, so it can be copied unchanged later.
        if (depth == to) {
          assert !childrenMap.containsKey(row);
          int index = control.getIndex() + 1;
          int endIndex = control.skipSubtree();
          if (endIndex > index)
            subtrees.put(row, IntArray.create(index, endIndex));
        }
      }
    });

    try {
      for (LongIterator it : requireReorder) {
        assert childrenMap.containsKey(it.value());
        // Sorting rewrites the LongArray stored in childrenMap, which fillForest reads next.
        sortRows(childrenMap.get(it.value()), context, siblingsSorter);
      }
    } catch (Exception | LinkageError e) {
      logGeneratorError("reorder", e);
      return;
    }

    LongArray rows = new LongArray(input.size());
    IntArray depths = new IntArray(input.size());
    // Starts from the virtual parent 0 at depth -1, so roots come out at depth 0 and each child
    // one level below its parent.
    fillForest(rows, depths, 0, -1, input, childrenMap, subtrees);
    input.set(rows, depths, true);
  }

  /**
   * Loads each row through the context, sorts the rows with the sorter and writes the new order
   * back into the same array, keeping its length.
   */
  private void sortRows(LongArray rowIds, RefreshContext context, SiblingsSorter siblingsSorter) {
    List<StructureRow> rows = new ArrayList<StructureRow>(rowIds.size());
    for (LongIterator it : rowIds) {
      StructureRow row = context.getRow(it.value());
      // Generator rows are loaded and sorted but not touched in the context; every other row is
      // touched.
      if (!RowUtil.isGenerator(row))
        context.touch(it.value());
      rows.add(row);
    }
    siblingsSorter.sort(rows, context);
    int i = 0;
    for (StructureRow row : rows) {
      rowIds.set(i++, row.getRowId());
    }
  }

  /**
   * Appends the rows under the given row in pre-order. A row found in childrenMap emits its sorted
   * children and recurses into each. A row cut at level "to" has its old subtree copied with its
   * original depths, which stay correct because sorting siblings never changes a row's depth. Any
   * other row adds nothing.
   */
  @SuppressWarnings({"unchecked"})
  private void fillForest(LongArray rows, IntArray depths, long row, int depth, ArrayForest oldForest,
                          LongObjMap<LongArray> childrenMap, LongObjHppcOpenHashMap<IntArray> subtrees)
  {
    LongArray children = childrenMap.get(row);
    int childDepth = depth + 1;
    if (children != null) {
      for (LongIterator child : children) {
        long childRow = child.value();
        rows.add(childRow);
        depths.add(childDepth);
        fillForest(rows, depths, childRow, childDepth, oldForest, childrenMap, subtrees);
      }
    } else if (subtrees.containsKey(row)) {
      IntArray subtree = subtrees.lget();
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
   * True only if the generator implements the update-handling sorter interface and creates a
   * handler without throwing; each call builds a new handler.
   */
  @Override
  public boolean canHandleUpdates() {
    return getUpdateHandler() != null;
  }

  /**
   * Always true here, so both form-filling methods report reversing as available under
   * CAN_REVERSE.
   */
  public boolean canReverse() {
    return true;
  }

  /**
   * Returns null both for a generator without update support and for one whose handler creation
   * threw; the failure is logged.
   */
  private UpdateHandlingGenerator.Sorter.SorterUpdateHandler getUpdateHandler() {
    if (myGenerator instanceof UpdateHandlingGenerator.Sorter) {
      try {
        return ((UpdateHandlingGenerator.Sorter) myGenerator).createUpdateHandler(myParameters);
      } catch (Exception | LinkageError e) {
        logGeneratorError("createUpdateHandler", e);
        return null;
      }
    }
    return null;
  }

  @Override
  protected String getKindSpecificNoUpdateHandlerMessage(DomainUpdate update) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.sorter.block.no-handler");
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
   * Copies from, to and desc into params even when they are invalid; problems are only reported
   * through the error collection.
   */
  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
      @NotNull ErrorCollection errors)
  {
    Integer from = StructureUtil.getSingleParameterInteger(form, "from");
    Integer to = StructureUtil.getSingleParameterInteger(form, "to");
    params.put("from", from);
    params.put("to", to);
    params.put("desc", StructureUtil.getSingleParameterBoolean(form, "desc"));

    final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
    // A level is rejected when it parsed to zero or less, or when the parsed value is null
    // although the raw text is not blank; a blank field means no limit.
    if ((from != null && from <= 0) || ((from == null) && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "from")))) {
      errors.addError("from", i18n.getText("s.gen.sort.error.level"));
    }
    if ((to != null && to <= 0) || ((to == null) && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "to")))) {
      errors.addError("to", i18n.getText("s.gen.sort.error.level"));
    }
    // The range check runs only for a positive "to", so an invalid "to" yields a single error.
    // Example: from = 3 with to = 2 reports the range error on "from".
    if (from != null && to != null && to > 0 && from > to) {
      errors.addError("from", i18n.getText("s.gen.sort.error.range"));
    }
  }

  /**
   * Decides which updates this sorter takes part in: adds and copies are offered when they land at
   * a level the sorter orders, and removes never concern it.
   */
  private class GetUpdateOptions implements DomainUpdate.Visitor<UpdateOptions> {
    private final UpdateContext myContext;

    public GetUpdateOptions(UpdateContext context) {
      myContext = context;
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Add add) {
      if (isMyDomain(add.getPositionTo()))
        return UpdateOptions.optional(add);
      else
        return UpdateOptions.none();
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Copy copy) {
      return visit(DomainUpdate.add(copy.getFragment(), copy.getPositionTo()));
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Move move) {
      // For a move into the sorted range, a row this sorter has not touched is offered as a plain
      // add of the moved fragment. A touched row counts as a secondary move only when the target
      // position is also touched by this sorter or is zero.
      if (isMyDomain(move.getPositionTo())) {
        if (!isTouchedByMe(move.getRow(), myContext))
          return UpdateOptions.optional(DomainUpdate.add(move.getFragment(), move.getPositionTo()));
        else if (isTouchedByMe(move.getPositionTo(), myContext) || isZero(move.getPositionTo()))
          return UpdateOptions.secondary(move);
      }
      return UpdateOptions.none();
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Remove remove) {
      return UpdateOptions.none();
    }

    /**
     * With neither limit set, every position qualifies; otherwise the level at the position must
     * lie within [from, to], and a missing bound is open.
     */
    private boolean isMyDomain(StructurePosition pos) {
      final Integer levelFrom = getLevelFrom();
      final Integer levelTo = getLevelTo();
      if (levelFrom == null && levelTo == null)
        return true;
      int level = getRelativeLevelAt(pos, myContext);
      if (levelFrom != null && level < levelFrom)
        return false;
      if (levelTo != null && level > levelTo)
        return false;
      return true;
    }
  }

  /**
   * Passes the user's add or move to the generator's update handler, or blocks the update with a
   * message.
   */
  private class HandleDomainUpdate implements DomainUpdate.Visitor<Void> {
    private final UpdateContext myContext;
    private final boolean myAscending;

    public HandleDomainUpdate(UpdateContext context) {
      myAscending = !StructureUtil.getSingleParameterBoolean(SorterDriver.this.myParameters, "desc");
      myContext = context;
    }

    /**
     * Each accepted new row is placed right after the previous accepted row of its group, so the
     * fragment keeps its own order.
     */
    @Override
    public Void visit(@NotNull DomainUpdate.Add add) {
      if (isUpdateHandlingDisabled())
        return null; // nothing to do

      final UpdateHandlingGenerator.Sorter.SorterUpdateHandler handler = getUpdateHandler();
      final ItemForest fragment = add.getFragment();
      final StructureGenerator.ApplicabilityChecker checker = getApplicabilityChecker(myContext);
      if (checker == CHECKER_ERROR) {
        blockWithGeneratorError(myContext);
        return null;
      }

      final ForestParentChildrenVisitor forestVisitor = new ForestParentChildrenVisitor() {
        @Override
        public boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children) {
          StructureRow after;
          StructureRow before;
          // Only the fragment's top level takes neighbours from the target position. A generator
          // row or a row the checker rejects cannot serve as a reference, so it becomes ROW_ZERO.
          // Inside nested groups, the first accepted child has no neighbours.
          if (parent == 0) {
            after = add.getPositionTo().getAfter();
            before = add.getPositionTo().getBefore();
            if (RowUtil.isGenerator(after))
              after = StructureRow.ROW_ZERO;
            if (RowUtil.isGenerator(before))
              before = StructureRow.ROW_ZERO;
            if (checker != null) {
              if (!isZero(after) && !checker.isApplicableTo(after))
                after = StructureRow.ROW_ZERO;
              if (!isZero(before) && !checker.isApplicableTo(before))
                before = StructureRow.ROW_ZERO;
            }
          } else
            after = before = StructureRow.ROW_ZERO;

          for (LongIterator it : children) {
            StructureRow row = fragment.getRow(it.value());
            if (!RowUtil.isGenerator(row) && (checker == null || checker.isApplicableTo(row))) {
              // With no neighbour on either side there is nothing to order against, so the handler
              // is not called for this row.
              if (!isZero(after) || !isZero(before)) {
                // A missing handler blocks the update only once some row actually needs
                // reordering.
                if (handler == null) {
                  myContext.block(getNoUpdateHandlerMessage(add));
                  break;
                }

                // Example: adding A then B between X and Y in ascending order places A after X and
                // before Y, then B after A and before Y. In descending order the same neighbours
                // are passed with after and before swapped.
                if (myAscending) {
                  handler.reorderItem(row, null, PositionImpl.position(StructureRow.ROW_ZERO, after, before), myContext);
                } else {
                  handler.reorderItem(row, null, PositionImpl.position(StructureRow.ROW_ZERO, before, after), myContext);
                }
              }
              // Rejected and generator rows do not advance the reference row.
              after = row;
            }
          }

          // Returning false stops the forest walk once the update has been blocked.
          return myContext.getOutcome() != Outcome.BLOCKED;
        }
      };

      // Nested groups are visited first, and then the roots are passed with parent 0 so that they
      // pick up the target neighbours.
      Forest forest = add.getFragment().getForest();
      try {
        forest.visitParentChildrenUpwards(forestVisitor);
        forestVisitor.visit(forest, 0, forest.getRoots());
      } catch (Exception | LinkageError e) {
        logGeneratorError("visitAdd", e);
        blockWithGeneratorError(myContext);
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Copy copy) {
      return visit(DomainUpdate.add(copy.getFragment(), copy.getPositionTo()));
    }

    /**
     * A move is ignored when it concerns a generator row, when the target has only generator or
     * zero neighbours, or when the checker rejects the row.
     */
    @Override
    public Void visit(@NotNull DomainUpdate.Move move) {
      StructureRow row = move.getRow();
      if (CoreIdentities.isGenerator(row.getItemId()))
        return null;
      StructurePosition to = orderPosition(move.getPositionTo());
      if (to == null)
        return null;
      StructureGenerator.ApplicabilityChecker checker = getApplicabilityChecker(myContext);
      if (checker == CHECKER_ERROR) {
        blockWithGeneratorError(myContext);
        return null;
      }
      if (checker != null) {
        if (!checker.isApplicableTo(row))
          return null;
        // A row may not be placed after a row the sorter cannot compare, so such a move is
        // blocked.
        if (!isZero(to.getAfter()) && !checker.isApplicableTo(to.getAfter())) {
          myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.sorter.block.incomparable-last"));
          return null;
        }
      }

      // With updates disabled, only a reordering move is blocked and other moves pass untouched.
      if (isUpdateHandlingDisabled()) {
        if (isReorder(move)) {
          myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        }
        return null;
      }

      UpdateHandlingGenerator.Sorter.SorterUpdateHandler handler = getUpdateHandler();
      if (handler == null) {
        myContext.block(getNoUpdateHandlerMessage(move));
        return null;
      }

      // The source position can be null when its neighbours give nothing to order against; the
      // handler then receives null.
      StructurePosition from = orderPosition(move.getPositionFrom());
      try {
        if (myAscending) {
          handler.reorderItem(row, from, to, myContext);
        } else {
          // Descending order swaps after and before in both positions before calling the handler.
          handler.reorderItem(row, from == null ? null : invert(from), invert(to), myContext);
        }
      } catch (Exception | LinkageError e) {
        logGeneratorError("visitMove", e);
        blockWithGeneratorError(myContext);
      }
      // If the handler neither handled nor blocked the move, it is marked handled here.
      if (myContext.getOutcome() == Outcome.NONE) {
        myContext.handle(null);
      }
      return null;
    }

    /**
     * Replaces a generator neighbour with ROW_ZERO, but returns null when the other side offers
     * nothing to order against either. Example: after = generator with before = row X gives (0, 0,
     * X); after = generator with before = 0 gives null.
     */
    private StructurePosition orderPosition(StructurePosition pos) {
      StructureRow after = pos.getAfter();
      StructureRow before = pos.getBefore();
      if (RowUtil.isGenerator(after)) {
        if (isZero(before) || RowUtil.isGenerator(before))
          return null;
        after = StructureRow.ROW_ZERO;
      }
      if (RowUtil.isGenerator(before)) {
        if (isZero(after) || RowUtil.isGenerator(after))
          return null;
        before = StructureRow.ROW_ZERO;
      }
      return PositionImpl.position(StructureRow.ROW_ZERO, after, before);
    }

    /**
     * Swaps after and before and keeps the parent.
     */
    private StructurePosition invert(StructurePosition pos) {
      return PositionImpl.position(pos.getUnder(), pos.getBefore(), pos.getAfter());
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Remove remove) {
      return null;
    }
  }
}
