/*
 * Drives an inserter generator. On refresh it asks the generator for a fragment and splices it
 * into the forest right after the generator's own row. User actions go through two phases. First,
 * getActionOptions maps an incoming action onto this generator's rows by converting rows and
 * positions, and offers add, copy, move, disown, adopt or remove options. Then handleDomainAction
 * passes the chosen action to the generator's optional action handler. Calls into the generator
 * are wrapped so that exceptions and linkage errors are logged instead of propagating.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class InserterDriver extends GeneratorDriver<StructureGenerator.Inserter> {
  InserterDriver(ResolvedGenerator<? extends StructureGenerator.Inserter> rg, long generatorId) {
    super(rg, generatorId);
  }

  @Override
  public void generate(ArrayForest input, RefreshContext context) {
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    try {
      myGenerator.createFragment(myParameters, context, builder);
    } catch (Exception | LinkageError e) {
      logGeneratorError("createFragment", e);
      return;
    }
    appendAfter(input, myRowId, builder.build(), context);
  }

  /**
   * Creates a new row through the context for every fragment row and keeps the fragment's depths.
   * It then merges the result into the forest under the parent of `after`, directly following it.
   */
  private void appendAfter(ArrayForest forest, long after, ItemForest fragment, RefreshContext context) {
    LongArray rows = new LongArray();
    for (LongIterator it : fragment.getForest().getRows()) {
      // Stopping partway returns before the merge, so a stopped refresh inserts none of the
      // fragment.
      if (context.isStopped())
        return;
      StructureRow row = fragment.getRow(it.value());
      // rows without semantics get semantics 3
      long semantics = row.getSemantics() != 0 ? row.getSemantics() : 3L;
      rows.add(context.createRow(row.getItemId(), semantics, -1));
    }
    // A StructureException from the merge is swallowed, and generate still returns normally.
    try {
      forest.mergeForest(new ArrayForest(rows, new IntArray(fragment.getForest().getDepths()), true),
        forest.getParent(after), after);
    } catch (StructureException ignored) {
    }
  }

  @Override
  public boolean canHandleActions() {
    return getHandler() != null;
  }

  /**
   * Asks the generator for a new handler on every call and wraps it in SafeHandler. A generator
   * that is not an action-handling inserter, a failed creation or a null handler all yield null.
   */
  private ActionHandler.InserterActionHandler getHandler() {
    if (myGenerator instanceof ActionHandlingGenerator.Inserter) {
      ActionHandler.InserterActionHandler handler = null;
      try {
        handler = (ActionHandler.InserterActionHandler) ((ActionHandlingGenerator.Inserter) myGenerator).createActionHandler(myParameters);
      } catch (Exception | LinkageError e) {
        logGeneratorError("createActionHandler", e);
      }
      if (handler != null)
        return new SafeHandler(handler);
    }
    return null;
  }

  @Override
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull ActionContext context) {
    return action.accept(new GetActionOptions(context));
  }

  /**
   * Resolves the row through grouper copies, stopping wherever unwindGrouperCopiesUntil says; by
   * default it unwinds fully.
   */
  protected StructureRow convertActionRow(StructureRow row, ActionContext context) {
    return unwindGrouperCopies(row, context, unwindGrouperCopiesUntil(row, context));
  }

  private LongObjMap<StructureRow> convertOriginalRows(LongObjMap<StructureRow> originalRows, ActionContext context) {
    return unwindGrouperCopies(originalRows, context);
  }

  /**
   * Converts each neighbour separately and puts ROW_ZERO in place of those that don't belong to
   * this generator. It returns null only when none of the three belongs, which the option visitors
   * treat as a target they cannot place into.
   */
  protected StructurePosition getPositionTo(StructurePosition pos, ActionContext context) {
    StructureRow under = convertRowUnder(pos.getUnder(), context);
    StructureRow after = convertRowAfter(pos.getAfter(), context);
    StructureRow before = convertRowBefore(pos.getBefore(), context);
    if (under == null && after == null && before == null)
      return null;
    return PositionImpl.position(under != null ? under : StructureRow.ROW_ZERO,
      after != null ? after : StructureRow.ROW_ZERO, before != null ? before : StructureRow.ROW_ZERO);
  }

  /**
   * Unwinds a group parent and then grouper copies, and keeps the row only if this generator
   * touched it.
   */
  protected StructureRow convertRowUnder(StructureRow under, ActionContext context) {
    under = unwindUnderGroup(under, context);
    under = unwindGrouperCopies(under, context, unwindGrouperCopiesUntil(under, context));
    if (isTouchedByMe(under, context))
      return under;
    return null;
  }

  /**
   * Works like convertRowUnder, except that the generator row itself maps to ROW_ZERO. Generated
   * rows are merged directly after that row, so a position just after the generator is the start
   * of its own output.
   */
  protected StructureRow convertRowAfter(StructureRow after, ActionContext context) {
    after = unwindAfterGroup(after, context);
    after = unwindGrouperCopies(after, context, unwindGrouperCopiesUntil(after, context));
    if (isTouchedByMe(after, context))
      return after;
    if (isMyself(after.getRowId()))
      return StructureRow.ROW_ZERO;
    return null;
  }

  protected StructureRow convertRowBefore(StructureRow before, ActionContext context) {
    before = unwindBeforeGroup(before, context);
    before = unwindGrouperCopies(before, context, unwindGrouperCopiesUntil(before, context));
    if (isTouchedByMe(before, context))
      return before;
    return null;
  }

  /**
   * Tells where unwinding of grouper copies stops; by default no row stops it.
   */
  protected Predicate<StructureRow> unwindGrouperCopiesUntil(StructureRow row, ActionContext context) {
    return r -> false;
  }

  protected boolean isMyself(long rowId) {
    return rowId == myRowId;
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull ActionContext context) {
    action.accept(new HandleDomainAction(context));
  }

  /**
   * Maps each incoming action onto the options this generator can offer; none means the action is
   * not for this generator.
   */
  private class GetActionOptions implements DomainAction.Visitor<ActionOptions> {
    private final ActionContext myContext;

    public GetActionOptions(ActionContext context) {
      myContext = context;
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Add add) {
      StructurePosition posTo = getPositionTo(add.getPositionTo(), myContext);
      return posTo != null ? ActionOptions.primary(DomainAction.add(add.getFragment(), posTo)) : ActionOptions.none();
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Copy copy) {
      StructurePosition posTo = getPositionTo(copy.getPositionTo(), myContext);
      // The copy keeps its fragment, but its original rows are unwound through grouper copies. The
      // target is converted the same way as for an add.
      return posTo != null ? ActionOptions.primary(DomainAction.copy(
        copy.getFragment(),
        posTo,
        unwindGrouperCopies(copy.getOriginalRows(), myContext)
      )) : ActionOptions.none();
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Move move) {
      StructurePosition posTo = getPositionTo(move.getPositionTo(), myContext);
      StructureRow row = convertActionRow(move.getRow(), myContext);
      ItemForest subtree = move.getFragment();
      // For a row this generator produced, move is primary and disown is the alternative, or
      // disown is offered alone when the target lies outside the generator. A foreign row coming
      // in becomes an adopt.
      if (isTouchedByMe(row, myContext)) {
        StructurePosition posFrom = getPositionFrom(move.getPositionFrom());
        return posTo != null
          ? ActionOptions.options(DomainAction.move(row, subtree, posFrom, posTo), DomainAction.disown(row, subtree, posFrom))
          : ActionOptions.secondary(DomainAction.disown(row, subtree, posFrom));
      } else {
        return posTo != null ? ActionOptions.primary(DomainAction.adopt(subtree, posTo)) : ActionOptions.none();
      }
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Remove remove) {
      StructureRow row = convertActionRow(remove.getRow(), myContext);
      // Only rows this generator produced can be removed through it, and removal is offered only
      // as a secondary option.
      if (isTouchedByMe(row, myContext)) {
        return ActionOptions.secondary(DomainAction.remove(row, remove.getFragment(), getPositionFrom(remove.getPositionFrom())));
      } else {
        return ActionOptions.none();
      }
    }

    /**
     * Unlike getPositionTo, this never returns null: a source with no matching neighbours still
     * yields an all-ROW_ZERO position.
     */
    private StructurePosition getPositionFrom(StructurePosition pos) {
      StructureRow under = convertRowUnder(pos.getUnder(), myContext);
      StructureRow after = convertRowAfter(pos.getAfter(), myContext);
      StructureRow before = convertRowBefore(pos.getBefore(), myContext);
      return PositionImpl.position(under != null ? under : StructureRow.ROW_ZERO,
        after != null ? after : StructureRow.ROW_ZERO, before != null ? before : StructureRow.ROW_ZERO);
    }
  }

  /**
   * Carries out the chosen action through a freshly created SafeHandler. It blocks or yields
   * through the context when the generator must not take the action.
   */
  private class HandleDomainAction implements DomainAction.Visitor<Void> {
    private final ActionContext myContext;

    public HandleDomainAction(ActionContext context) {
      myContext = context;
    }

    @Override
    public Void visit(@NotNull DomainAction.Add add) {
      // With handling disabled, an add is still let through when the context is consuming a new
      // item; the move and remove visitors have no such exception.
      if (isActionHandlingDisabled() && !isConsumingNewItem(myContext)) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        return null;
      }
      // Fragments that carry generators, and then those that carry effectors, are yielded rather
      // than blocked. Both checks run before any handler is created.
      if (GfsUtil.hasGenerators(add.getFragment())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-generator"));
        return null;
      }
      if (GfsUtil.hasEffectors(add.getFragment())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-effector"));
        return null;
      }
      ActionHandler.InserterActionHandler handler = getHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(add, myContext));
      } else {
        handler.addFragment(add.getFragment(), add.getPositionTo(), myContext);
        // The add description replaces the outcome only if the handler left it HANDLED, so a
        // handler that blocked or yielded keeps its own outcome.
        if (myContext.getOutcome() == Outcome.HANDLED)
          myContext.handle(handler.getAddOptionDescription());
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Copy copy) {
      // A copy is handled exactly as an add of its fragment, so the same checks and the same
      // description apply.
      return visit(copy.asAdd());
    }

    @Override
    public Void visit(@NotNull DomainAction.Move move) {
      if (isActionHandlingDisabled()) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        return null;
      }
      ActionHandler.InserterActionHandler handler = getHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(move, myContext));
      } else {
        handler.moveRow(move.getRow(), move.getPositionTo(), myContext);
        if (myContext.getOutcome() == Outcome.HANDLED)
          myContext.handle(handler.getMoveOptionDescription());
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainAction.Remove remove) {
      if (isActionHandlingDisabled()) {
        myContext.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
        return null;
      }
      ActionHandler.InserterActionHandler handler = getHandler();
      if (handler == null) {
        myContext.block(getNoActionHandlerMessage(remove, myContext));
      } else {
        // Unlike add and move, removal records no option description after the handler runs.
        handler.removeRow(remove.getRow(), myContext);
      }
      return null;
    }
  }

  /**
   * Wraps a handler supplied by the generator so that any Exception or LinkageError is logged. The
   * action methods then block the context with a generator error. The description getters return
   * the error message instead, so their non-null result holds even on failure.
   */
  private class SafeHandler implements ActionHandler.InserterActionHandler {
    private final ActionHandler.InserterActionHandler myUnsafe;

    public SafeHandler(ActionHandler.InserterActionHandler unsafe) {
      myUnsafe = unsafe;
    }

    @Override
    public void addFragment(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
      try {
        myUnsafe.addFragment(fragment, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("addFragment", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public void moveRow(@NotNull StructureRow row, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
      try {
        myUnsafe.moveRow(row, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("moveRow", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public void removeRow(@NotNull StructureRow row, @NotNull StructureGenerator.HandlingContext context) {
      try {
        myUnsafe.removeRow(row, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("removeRow", e);
        blockWithGeneratorError(context);
      }
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      try {
        return myUnsafe.getAddOptionDescription();
      } catch (Exception | LinkageError e) {
        logGeneratorError("getAddOptionDescription", e);
        return getGeneratorErrorMessage();
      }
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      try {
        return myUnsafe.getMoveOptionDescription();
      } catch (Exception | LinkageError e) {
        logGeneratorError("getMoveOptionDescription", e);
        return getGeneratorErrorMessage();
      }
    }
  }
}
