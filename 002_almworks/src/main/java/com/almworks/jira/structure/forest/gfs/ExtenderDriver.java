/*
 * Runs an extender generator over the forest's top-level rows. For each applicable root, the
 * generator's extender function builds a fragment, and that fragment's rows are appended as direct
 * children of the root. When "shortestPaths" is set, items already produced along the same chain
 * of extender rows are dropped. The "from"/"to" parameters limit which input depths get extended.
 * User add, copy, move and remove actions are mapped in two passes: GetActionOptions fits
 * positions to this generator's scope and may store a "levelRangeError" flag in the ActionContext,
 * and HandleDomainAction reads that flag from the same context and then calls the generator's
 * handler through SafeHandler, which turns handler failures into logged errors and blocks.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExtenderDriver extends GeneratorDriver<StructureGenerator.Extender> {
  /**
   * Maps a root row id to the set of items already emitted below it. It is created lazily on the
   * first shortestPaths run and kept across generate calls, so a root that an extender made
   * earlier can find the set stored for one of its ancestors.
   */
  private @Nullable LongObjHppcOpenHashMap<ItemIdentitySet> myVisitedItems;

  ExtenderDriver(ResolvedGenerator<? extends StructureGenerator.Extender> rg, long id) {
    super(rg, id);
  }

  @Override
  public boolean affectsGenerationLevel() {
    return false;
  }

  @Override
  public boolean willGenerate(RefreshContext context) {
    // Rows made by this generator sit at input depth + 1, and a null bound means no limit. For
    // example, at input depth 2 the new level is 3, so from=4 returns false and to=2 returns
    // false.
    Integer from = StructureUtil.getSingleParameterInteger(myParameters, "from");
    Integer to = StructureUtil.getSingleParameterInteger(myParameters, "to");
    if (from != null && from > context.getInputDepth() + 1)
      return false;
    if (to != null && to < context.getInputDepth() + 1)
      return false;
    return true;
  }

  @Override
  public void generate(@NotNull ArrayForest input, @NotNull RefreshContext context) {
    final StructureGenerator.Extender.ExtenderFunction extenderFunction;
    // Obtaining the function and running it are guarded separately so the log names which step
    // failed.
    try {
      extenderFunction = myGenerator.getExtenderFunction(myParameters, context);
      if (extenderFunction == null) {
        // disabled extender
        return;
      }
    } catch (Exception | LinkageError e) {
      logGeneratorError("getExtenderFunction", e);
      return;
    }

    // generate0 changes the input as it goes, so if a later root throws, the rows already appended
    // under earlier roots stay in the forest.
    try {
      generate0(input, context, extenderFunction);
    } catch (Exception | LinkageError e) {
      logGeneratorError("extend", e);
    }
  }

  private void generate0(@NotNull ArrayForest input,
                         @NotNull RefreshContext context,
                         StructureGenerator.Extender.ExtenderFunction extenderFunction)
  {
    boolean shortestPaths = StructureUtil.getSingleParameterBoolean(myParameters, "shortestPaths");
    // With visited sets, repeated items are skipped anyway, so the loop markers produced by
    // checkCycle are dropped as well.
    boolean noLoopMarkers = shortestPaths;
    for (LongIterator it : input.getRoots()) {
      // The stop check runs before each root, so a stopped refresh leaves the remaining roots
      // unextended.
      if (context.isStopped())
        return;
      StructureRow row = context.getRow(it.value());
      // Automation rows and loop-marker rows are never extended.
      if (StructureRows.isAutomation(row) || StructureRows.isItemType(row, "com.almworks.jira.structure:type-loop-marker"))
        continue;
      ItemIdentitySet visited = null;
      if (shortestPaths) {
        if (myVisitedItems == null)
          myVisitedItems = new LongObjHppcOpenHashMap<>();
        GeneratorDriver creator = context.getCreator(it.value());
        // Applies when the root was made by any ExtenderDriver, not only this one. The current
        // path is walked from the deepest entry upward, and the first ancestor that owns a set
        // wins, so items already shown along that chain are not repeated.
        if (creator instanceof ExtenderDriver) {
          // reuse the visited set of the nearest ancestor on the current path that has one
          LongList path = context.getCurrentPath();
          for (int i = path.size() - 1; i >= 0; i--) {
            if (myVisitedItems.containsKey(path.get(i))) {
              // lget returns the value found by the containsKey lookup just before it.
              visited = myVisitedItems.lget();
              break;
            }
          }
        }
        // A reused set is not stored again under this root's id. Only a root with no ancestor set
        // gets its own entry, which later descendants can find.
        if (visited == null) {
          visited = new ItemIdentitySet();
          myVisitedItems.put(it.value(), visited);
        }
      }

      if (extenderFunction.isApplicableTo(row)) {
        // The row is touched before extension, even if the function then adds nothing under it.
        context.touch(it.value());
        ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
        extenderFunction.extend(row, builder);
        appendUnder(input, it.value(), builder.build(), visited, noLoopMarkers, context);
      }
    }
  }

  private void appendUnder(ArrayForest forest, long under, ItemForest fragment, @Nullable ItemIdentitySet visited,
    boolean noLoopMarkers, RefreshContext context)
  {
    // All depths are 0, so every fragment row becomes a direct child of "under" whatever its depth
    // inside the fragment. The rows keep the fragment's iteration order.
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    for (LongIterator rit : fragment.getForest().getRows()) {
      StructureRow row = fragment.getRow(rit.value());
      ItemIdentity itemId = row.getItemId();
      // Items the set already holds are skipped. A fragment yielding A, B, A therefore contributes
      // only A and B.
      if (visited != null && !visited.add(itemId)) {
        continue;
      }
      // The identity returned by checkCycle, not the original one, is what gets checked for a loop
      // marker and then inserted.
      itemId = context.checkCycle(itemId);
      if (noLoopMarkers && CoreIdentities.isLoopMarker(itemId)) {
        continue;
      }
      // Zero semantics falls back to 4. For example, a fragment row with semantics 0 is created
      // with 4, and one with 7 keeps 7.
      long semantics = row.getSemantics() != 0 ? row.getSemantics() : 4L;
      rows.add(context.createRow(itemId, semantics, under));
      depths.add(0);
    }
    try {
      // The new rows go after the last existing child of "under". If a StructureException occurs,
      // none of this fragment is added, but the rows created by createRow above are not undone
      // here.
      forest.addForestMutuallyExclusive(new ArrayForest(rows, depths, true), under, forest.getLastChild(under));
    } catch (StructureException e) {
      // ignore
    }
  }

  @Override
  public boolean canHandleActions() {
    // Builds a new handler on each call; a failure inside createActionHandler is logged and counts
    // as "cannot handle".
    return getActionHandler() != null;
  }

  /**
   * The handler is not cached. Each call asks the generator again and wraps any non-null result in
   * SafeHandler.
   */
  private @Nullable ActionHandler.ExtenderActionHandler getActionHandler() {
    if (myGenerator instanceof ActionHandlingGenerator.Extender) {
      try {
        ActionHandler.ExtenderActionHandler aHandler = ((ActionHandlingGenerator.Extender) myGenerator).createActionHandler(myParameters);
        if (aHandler == null)
          return null;
        return new SafeHandler(aHandler);
      } catch (Exception | LinkageError e) {
        logGeneratorError("createActionHandler", e);
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull ActionContext context) {
    return action.accept(new GetActionOptions(context));
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull ActionContext context) {
    // When action handling is disabled, only an action that consumes a new item still goes
    // through; anything else yields with the "update disabled" message.
    if (isActionHandlingDisabled() && !isConsumingNewItem(context)) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
    } else {
      action.accept(new HandleDomainAction(context));
    }
  }

  @Override
  protected void addDriverDefaultFormParameters(@NotNull Map<String, Object> form) {
    // New forms start with "to" at 10 and no "from".
    form.put("to", 10);
  }

  @Override
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {
    form.put("from", StructureUtil.getSingleParameterInteger(myParameters, "from"));
    form.put("to", StructureUtil.getSingleParameterInteger(myParameters, "to"));
  }

  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors, I18nHelper i18n)
  {
    Integer from = StructureUtil.getSingleParameterInteger(form, "from");
    Integer to = StructureUtil.getSingleParameterInteger(form, "to");
    params.put("from", from);
    params.put("to", to);
    // Because && binds tighter than ||, an error is raised for a parsed value of 0 or less, or for
    // non-blank text that did not parse. For example, "abc" is an error while an empty field is
    // not.
    if (from != null && from <= 0 || from == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "from")))
      errors.addError("from", i18n.getText("s.ext.gen.extender.error.level"));
    if (to != null && to <= 0 || to == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "to")))
      errors.addError("to", i18n.getText("s.ext.gen.extender.error.level"));
    // The range error needs both values, and to > 0 avoids a second error on a bad "to". For
    // example, from=5 and to=3 gives a range error, while from=5 and to=0 gives only the level
    // error on "to".
    if (from != null && to != null && to > 0 && from > to)
      errors.addError("from", i18n.getText("s.ext.gen.extender.error.range"));
  }

  /**
   * Returns null in three cases: when the parent is outside this driver's touched rows, when both
   * neighbours were added manually, or when a reorder has no row made by this driver next to it
   * after manual rows are skipped. Otherwise the neighbours are mapped onto this driver's own
   * rows.
   */
  private @Nullable StructurePosition getMyPosition(StructureRow subject, StructurePosition pos, boolean reorder,
    ActionContext context)
  {
    StructureRow under = pos.getUnder();
    if (!isTouchedByMe(under, context)) {
      // out of scope
      return null;
    }
    StructureRow after = pos.getAfter();
    StructureRow before = pos.getBefore();
    if (context.isManuallyAddedRow(after) && context.isManuallyAddedRow(before)) {
      // A non-decorator driver allows dropping a row between manually added rows
      // But a driver under which the manually added items were added does not know about the intent to add one
      // between rows seen on different levels => ignore the request
      return null;
    }
    if (reorder) {
      // Manually added siblings are skipped first, so the check below sees the nearest rows that
      // could belong to this driver.
      pos = skipSiblings(subject, pos, context::isManuallyAddedRow, context);
      after = pos.getAfter();
      before = pos.getBefore();
      if (!isCreatedByMe(after, context) && !isCreatedByMe(before, context)) {
        // no children of mine => not my siblings => ignore
        return null;
      }
    }
    // point to actual rows on this level if they correspond to my children, skip other siblings of irrelevant type
    Predicate<StructureRow> createdByMe = r -> isCreatedByMe(r, context);
    after = getMatchingRowOrSibling(after, context, createdByMe, true);
    before = getMatchingRowOrSibling(before, context, createdByMe, false);
    return PositionImpl.position(under, after, before);
  }

  /**
   * Works out which actions this generator offers for each user action. It only maps positions and
   * records the level-range flag; nothing is changed at this stage.
   */
  private class GetActionOptions implements DomainAction.Visitor<ActionOptions> {
    private final ActionContext myContext;

    public GetActionOptions(ActionContext context) {
      myContext = context;
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Add add) {
      // Groupings are unwound first, so the scope check sees the row that actually sits under this
      // generator.
      StructurePosition posTo = unwindGroupings(add.getPositionTo(), myContext);
      if (!isTouchedByMe(posTo.getUnder(), myContext)) {
        // out of scope
        return ActionOptions.none();
      }
      // The level check uses the original position, not the unwound one.
      checkLevelRange(add.getPositionTo());
      // ROW_ZERO stands in as the subject because the added rows do not exist yet.
      posTo = getMyPosition(StructureRow.ROW_ZERO, posTo, false, myContext);
      assert posTo != null;
      return ActionOptions.primary(DomainAction.add(add.getFragment(), posTo));
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Move move) {
      StructureRow row = unwindGrouperCopies(move.getRow(), myContext);
      ItemForest subtree = unwindGrouperCopies(move.getFragment(), myContext);
      StructurePosition posTo0 = unwindGroupings(move.getPositionTo(), myContext);
      StructurePosition posFrom0 = unwindGroupings(move.getPositionFrom(), myContext);
      // Reorder is decided from the unwound positions, and with reorder true getMyPosition also
      // requires that one of this driver's rows is next to the target.
      boolean reorder = GfsUtil.isReorder(posFrom0, posTo0);
      StructurePosition posTo = getMyPosition(row, posTo0, reorder, myContext);
      if (posTo != null) {
        // destination inside the scope
        checkLevelRange(move.getPositionTo());
        // For its own row inside scope, a move is offered together with disown as an alternative.
        if (isCreatedByMe(row, myContext)) {
          StructurePosition posFrom = getMyPosition(row, posFrom0, false, myContext);
          assert posFrom != null;
          return ActionOptions.options(
            DomainAction.move(row, subtree, posFrom, posTo),
            DomainAction.disown(row, subtree, posFrom)
          );
        } else {
          // A foreign row is adopted if this driver touched it, and added otherwise.
          return ActionOptions.primary(isTouchedByMe(row, myContext)
            ? DomainAction.adopt(subtree, posTo)
            : DomainAction.add(subtree, posTo)
          );
        }
      } else {
        // destination outside of generator scope
        if (isCreatedByMe(row, myContext)) {
          // The target parent is in scope, but getMyPosition rejected the spot, so the move is
          // offered to the unwound position as given.
          if (isTouchedByMe(posTo0.getUnder(), myContext)) {
            assert reorder;
            // special case: moving within the scope, will handle as 'touched'
            StructurePosition posFrom = getMyPosition(row, posFrom0, false, myContext);
            assert posFrom != null;
            return ActionOptions.options(
              DomainAction.move(row, subtree, posFrom, posTo0),
              DomainAction.disown(row, subtree, posFrom)
            );
          } else {
            // An own row leaving scope can only be disowned, and only as a secondary option.
            StructurePosition posFrom = getMyPosition(row, posFrom0, false, myContext);
            assert posFrom != null;
            return ActionOptions.secondary(DomainAction.disown(row, subtree, posFrom));
          }
        } else {
          // irrelevant item
          return ActionOptions.none();
        }
      }
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Remove remove) {
      StructureRow removed = unwindGrouperCopies(remove.getRow(), myContext);
      StructurePosition posFrom0 = unwindGroupings(remove.getPositionFrom(), myContext);
      if (isCreatedByMe(removed, myContext)) {
        ItemForest subtree;
        // The marker's item long id is used as a row id to look up the referred row, and an empty
        // subtree is sent with it.
        if (StructureRows.isLoopMarker(removed)) {
          // remove the referred item, not the loop-marker
          removed = myContext.getRow(removed.getItemId().getLongId());
          subtree = ImmutableItemForest.EMPTY;
        } else {
          subtree = unwindGrouperCopies(remove.getFragment(), myContext);
        }
        StructurePosition posFrom = getMyPosition(removed, posFrom0, false, myContext);
        assert posFrom != null;
        return ActionOptions.secondary(DomainAction.remove(removed, subtree, posFrom));
      } else {
        return ActionOptions.none();
      }
    }

    /**
     * Records a flag in the context instead of rejecting at once; HandleDomainAction reads it and
     * yields.
     */
    private void checkLevelRange(StructurePosition pos) {
      Integer levelTo = StructureUtil.getSingleParameterInteger(myParameters, "to");
      if (levelTo == null)
        return;
      int level = getRelativeLevelUnder(pos.getUnder().getRowId(), myContext, true);
      level--; // find out the level of the underlying row or subtree that we're trying to move or add, not only to its parent
      // For example, with to=2 and getRelativeLevelUnder returning 4, the level becomes 3, which
      // is greater than 2, so the flag is set.
      if (level > levelTo)
        myContext.putObject("levelRangeError", true);
    }
  }

  /**
   * Carries out an action by calling the generator's handler. Each check that can stop the action
   * runs before the handler is called.
   */
  private class HandleDomainAction implements DomainAction.Visitor<Void> {
    private final ActionContext myContext;

    public HandleDomainAction(ActionContext context) {
      myContext = context;
    }

    @Override
    public Void visit(@NotNull DomainAction.Add add) {
      // The flag is only present if GetActionOptions set it in this same context.
      if (isLevelRangeError()) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.level"));
        return null;
      }
      // don't accept or move items of unknown type
      if (GfsUtil.hasGenerators(add.getFragment())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-generator"));
        return null;
      }
      if (GfsUtil.hasEffectors(add.getFragment())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-effector"));
        return null;
      }

      // A loop marker can never be a parent for new rows, so this blocks instead of yielding.
      if (StructureRows.isLoopMarker(add.getPositionTo().getUnder())) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.under-loop"));
        return null;
      }

      ActionHandler.ExtenderActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(add, myContext));
        return null;
      }

      // For each parent with children, every child is passed with its neighbours. At top level
      // (parent 0) the ends use the target's after/before; deeper levels use ROW_ZERO. For
      // example, roots a, b, c placed after X and before Y get (X, b), (a, c) and (b, Y).
      ForestParentChildrenVisitor forestVisitor = new ForestParentChildrenVisitor() {
        public boolean visit(@NotNull Forest forest, long parentId, @NotNull LongList children) {
          if (children.isEmpty())
            return true;
          StructureRow parent = parentId == 0 ? add.getPositionTo().getUnder() : add.getFragment().getRow(parentId);
          StructureRow after = parentId == 0 ? add.getPositionTo().getAfter() : StructureRow.ROW_ZERO;
          // zero parent allows forests as subject of Adopt
          StructureRow child = add.getFragment().getRow(children.get(0));
          int n = children.size();
          for (int i = 0; i < n; ++i) {
            final StructureRow before;
            if (i == n - 1) before = parentId == 0 ? add.getPositionTo().getBefore() : StructureRow.ROW_ZERO;
            else before = add.getFragment().getRow(children.get(i + 1));

            if (parentId != 0 && add.isAdopt()
                && myContext.getCreator(child.getRowId()) instanceof ExtenderDriver) {
              // do nothing
            } else {
              handler.moveExtension(child, null, PositionImpl.position(parent, after, before), myContext);
            }
            // The window slides one step: the current child becomes "after" and the old "before"
            // becomes the next child.
            after = child;
            child = before;
          }
          // Returning false once the outcome is BLOCKED stops any further visiting.
          return myContext.getOutcome() != Outcome.BLOCKED;
        }
      };
      Forest forest = add.getFragment().getForest();
      forest.visitParentChildrenUpwards(forestVisitor);
      forestVisitor.visit(forest, 0, forest.getRoots()); // also consider situation of adopt-forest

      // The add description is attached only if the handler left the outcome as HANDLED.
      if (myContext.getOutcome() == Outcome.HANDLED) myContext.handle(handler.getAddOptionDescription());
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    @Override
    public Void visit(@NotNull DomainAction.Move move) {
      if (isLevelRangeError()) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.level"));
        return null;
      }
      // don't accept or move items of unknown type
      if (StructureRows.isLoopMarker(move.getRow())) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.loop-marker"));
        return null;
      }

      if (StructureRows.isLoopMarker(move.getPositionTo().getUnder())) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.under-loop"));
        return null;
      }

      ActionHandler.ExtenderActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(move, myContext));
        return null;
      }
      // Unlike GetActionOptions, reorder here is judged from the move's raw positions.
      boolean reorder = GfsUtil.isReorder(move);
      if (reorder) {
        // The target is checked again in reorder mode, and a rejected target blocks without a
        // message.
        if (getMyPosition(move.getRow(), move.getPositionTo(), true, myContext) == null) {
          // not a valid reorder action
          myContext.block(null);
        } else {
          handler.reorderExtension(move.getRow(), move.getPositionFrom(), move.getPositionTo(), myContext);
        }
      } else {
        handler.moveExtension(move.getRow(), move.getPositionFrom(), move.getPositionTo(), myContext);
      }

      if (myContext.getOutcome() == Outcome.HANDLED) myContext.handle(reorder
        ? handler.getReorderOptionDescription()
        : handler.getMoveOptionDescription()
      );
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Remove remove) {
      ActionHandler.ExtenderActionHandler handler = getActionHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(remove, myContext));
      } else {
        // A null target position asks the handler to remove the extension.
        handler.moveExtension(remove.getRow(), remove.getPositionFrom(), null, myContext);
      }
      return null;
    }

    private boolean isLevelRangeError() {
      // Boolean.TRUE.equals also treats a missing entry as no error.
      return Boolean.TRUE.equals(myContext.getObject("levelRangeError"));
    }
  }

  /**
   * Wraps the generator's handler so that every call catches Exception and LinkageError. Move and
   * reorder failures are logged and block the action, while description getters log the error and
   * return the generic error message.
   */
  private class SafeHandler implements ActionHandler.ExtenderActionHandler {
    private final ActionHandler.ExtenderActionHandler myUnsafe;

    public SafeHandler(ActionHandler.ExtenderActionHandler unsafe) {
      myUnsafe = unsafe;
    }

    @Override
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.moveExtension(extension, from, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("moveExtension", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.reorderExtension(extension, from, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("reorderExtension", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public @NotNull String getAddOptionDescription() {
      try {
        return myUnsafe.getAddOptionDescription();
      } catch (Exception | LinkageError e) {
        logGeneratorError("getAddOptionDescription", e);
        return getGeneratorErrorMessage();
      }
    }

    @Override
    public @NotNull String getMoveOptionDescription() {
      try {
        return myUnsafe.getMoveOptionDescription();
      } catch (Exception | LinkageError e) {
        logGeneratorError("getMoveOptionDescription", e);
        return getGeneratorErrorMessage();
      }
    }

    @Override
    public @NotNull String getReorderOptionDescription() {
      try {
        return myUnsafe.getReorderOptionDescription();
      } catch (Exception | LinkageError e) {
        logGeneratorError("getReorderOptionDescription", e);
        return getGeneratorErrorMessage();
      }
    }
  }
}
