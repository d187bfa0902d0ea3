/*
 * Runs an extender generator over a forest and sends user edits near the rows it generated back to
 * that generator. generate reads the optional "from"/"to" levels and returns early when the input
 * depth falls outside them. It then asks the generator for a function, and for each root row the
 * function accepts it builds a fragment and merges it in as that row's last children. Updates go
 * through two visitors: GetUpdateOptions decides what this extender offers for an add, copy, move
 * or remove, and HandleDomainUpdate carries out the chosen update through a handler wrapped in
 * SafeHandler. getMyPosition maps a drop position to the rows the extender created under a touched
 * parent.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api2g.forest.ImmutableItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilderImpl;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExtenderDriver extends GeneratorDriver<StructureGenerator.Extender> {
  ExtenderDriver(ResolvedGenerator<? extends StructureGenerator.Extender> rg, long generatorId) {
    super(rg, generatorId);
  }

  @Override
  public void generate(ArrayForest input, RefreshContext context) {
    // New rows would sit at level getInputDepth()+1. With input depth 2 and from=4, 4 > 3, so
    // generate returns and the input is left as it was; with to=2, 2 < 3, so it also returns; a
    // null bound places no limit.
    Integer levelFrom = StructureUtil.getSingleParameterInteger(myParameters, "from");
    Integer levelTo = StructureUtil.getSingleParameterInteger(myParameters, "to");
    if (levelFrom != null && levelFrom > context.getInputDepth() + 1)
      return; // completely below levelFrom
    if (levelTo != null && levelTo < context.getInputDepth() + 1)
      return; // completely above levelTo
    StructureGenerator.Extender.ExtenderFunction f;
    try {
      // A null function, or any Exception or LinkageError from the generator, leaves the input
      // unchanged.
      f = myGenerator.getExtenderFunction(myParameters, context);
      if (f == null)
        return;
    } catch (Exception | LinkageError e) {
      logGeneratorError("getExtenderFunction", e);
      return;
    }
    ArrayForest output = input.copy();
    try {
      for (LongIterator iuid : output.getRoots()) {
        StructureRow row = context.getRow(iuid.value());
        // Generator rows and loop-marker rows are never extended, even if the function would
        // accept them.
        if (RowUtil.isGenerator(row))
          continue;
        if (RowUtil.isItemType(row, "com.almworks.jira.structure:type-loop-marker"))
          continue;
        ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
        if (!f.isApplicableTo(row))
          continue;
        // The row is touched before extend runs, so a row the function accepts counts as touched
        // even if the builder ends up empty.
        context.touch(iuid.value());
        f.extend(row, builder);
        appendUnder(output, iuid.value(), builder.build(), context);
      }
    } catch (Exception | LinkageError e) {
      logGeneratorError("extend", e);
      return;
    }
    input.set(output.getRows(), output.getDepths());
  }

  /**
   * Each fragment row gets a new row id from context.createRow, built with `under` as the parent.
   * These ids are added in fragment order, so index i in rows still pairs with depth i of the
   * fragment. The merge then places the fragment's top-level rows after the current last child of
   * `under`.
   */
  private void appendUnder(ArrayForest forest, long under, ItemForest fragment, RefreshContext context) {
    LongArray rows = new LongArray();
    for (LongIterator it : fragment.getForest().getRows()) {
      rows.add(context.createRow(fragment.getRow(it.value()), under));
    }
    try {
      forest.mergeForest(new ArrayForest(rows, new IntArray(fragment.getForest().getDepths()), true), under, forest.getLastChild(under));
    } catch (StructureException e) {
      // should not happen
    }
  }

  @Override
  public boolean canHandleUpdates() {
    // Builds a new handler on every call, so the generator's createUpdateHandler runs each time; a
    // null result or an exception means updates are not handled.
    return getUpdateHandler() != null;
  }

  private UpdateHandlingGenerator.Extender.ExtenderUpdateHandler getUpdateHandler() {
    if (myGenerator instanceof UpdateHandlingGenerator.Extender) {
      try {
        // Only generators implementing UpdateHandlingGenerator.Extender can supply a handler; a
        // non-null one is wrapped so its later failures are logged.
        UpdateHandlingGenerator.Extender.ExtenderUpdateHandler updateHandler = ((UpdateHandlingGenerator.Extender) myGenerator).createUpdateHandler(myParameters);
        return updateHandler == null ? null : new SafeHandler(updateHandler);
      } catch (Exception | LinkageError e) {
        logGeneratorError("createUpdateHandler", e);
        return null;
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
    // When update handling is disabled, only updates that pass isConsumingNewItem go on to the
    // visitor; all others are blocked with a localized message.
    if (isUpdateHandlingDisabled() && !isConsumingNewItem(context)) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
    } else {
      update.accept(new HandleDomainUpdate(context));
    }
  }

  @Override
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {
    form.put("from", StructureUtil.getSingleParameterInteger(myParameters, "from"));
    form.put("to", StructureUtil.getSingleParameterInteger(myParameters, "to"));
  }

  @Override
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors)
  {
    // Both values are stored even when invalid, and the errors are reported separately. Because &&
    // binds tighter than ||, each check reads (parsed and <= 0) or (unparsed and non-blank). So
    // from="abc" gives null plus a non-blank string and is an error, from="" means no bound, and
    // from=0 is an error. The range check fires for from=3, to=2. The levelTo > 0 test keeps a
    // range error from being added on top of an invalid "to".
    Integer levelFrom = StructureUtil.getSingleParameterInteger(form, "from");
    Integer levelTo = StructureUtil.getSingleParameterInteger(form, "to");
    parameters.put("from", levelFrom);
    parameters.put("to", levelTo);

    I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
    if (levelFrom != null && levelFrom <= 0 || levelFrom == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "from")))
      errors.addError("from", i18n.getText("s.ext.gen.extender.error.level"));
    if (levelTo != null && levelTo <= 0 || levelTo == null && !StringUtils.isBlank(StructureUtil.getSingleParameter(form, "to")))
      errors.addError("to", i18n.getText("s.ext.gen.extender.error.level"));
    if (levelFrom != null && levelTo != null && levelTo > 0 && levelFrom > levelTo)
      errors.addError("from", i18n.getText("s.ext.gen.extender.error.range"));
  }

  /**
   * Returns null when the parent is not touched, or for a reorder where neither neighbor was
   * created by this extender. Otherwise it scans the parent's current children backwards from the
   * after row and forwards from the before row, stopping at the first row created here; the
   * starting row itself counts. For children [a, m1, b, c, m2] and a drop between b and c, it
   * finds m1 on one side and m2 on the other. A neighbor that is not among the children (index
   * -1), or a scan that runs off an end, yields ROW_ZERO on that side.
   */
  private StructurePosition getMyPosition(StructurePosition pos, boolean reorder, UpdateContext context) {
    // "my position" is:
    // - under a row touched by the extender;
    // - between the nearest neighbors created by the extender (= "my") or the ends of the children list

    if (!isTouchedByMe(pos.getUnder(), context))
      return null;

    StructureRow after = pos.getAfter();
    StructureRow before = pos.getBefore();
    if (reorder && !isCreatedByMe(after, context) && !isCreatedByMe(before, context)) {
      // don't know what this reorder refers to
      return null;
    }

    LongList forest = context.currentForest().getChildren(pos.getUnder().getRowId());

    int ia = forest.indexOf(after.getRowId());
    int ib = forest.indexOf(before.getRowId());

    for (; ia >= 0; --ia) {
      after = context.getRow(forest.get(ia));
      if (isCreatedByMe(after, context))
        break;
    }
    if (ia < 0) after = StructureRow.ROW_ZERO;

    for (; ib >= 0 && ib < forest.size(); ++ib) {
      before = context.getRow(forest.get(ib));
      if (isCreatedByMe(before, context))
        break;
    }
    if (ib < 0 || ib >= forest.size()) before = StructureRow.ROW_ZERO;

    return PositionImpl.position(pos.getUnder(), after, before);
  }

  /**
   * Turns a user update into the options this extender offers: primary, secondary, a choice
   * between two, none, or a block.
   */
  private class GetUpdateOptions implements DomainUpdate.Visitor<UpdateOptions> {
    private final UpdateContext myContext;

    public GetUpdateOptions(UpdateContext context) {
      myContext = context;
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Add update) {
      StructurePosition pos = update.getPositionTo();
      // The assert holds because with reorder=false, getMyPosition returns null only for an
      // untouched parent, and this branch has just checked that the parent is touched.
      if (isTouchedByMe(pos.getUnder(), myContext)) {
        if (RowUtil.isItemType(pos.getUnder(), "com.almworks.jira.structure:type-loop-marker"))
          return UpdateOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.under-loop"));
        // adjust pos to be near some row created by me
        pos = getMyPosition(pos, false, myContext);
        assert pos != null;

        return UpdateOptions.primary(DomainUpdate.add(update.getFragment(), pos));
      }
      return UpdateOptions.none();
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Copy update) {
      // A copy is offered exactly like an add of the same fragment at the target position.
      return visit(DomainUpdate.add(update.getFragment(), update.getPositionTo()));
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Move update) {
      StructureRow row = update.getRow();
      ItemForest fragment = update.getFragment();
      // For a target that resolves to this extender's position, its own rows may be moved or
      // disowned, and other rows are adopted if touched or otherwise added. For any other target,
      // its own rows get either move-or-disown (still under a touched parent) or only disown
      // (moving out), and all other rows get no options.
      boolean reorder = isReorder(update);
      StructurePosition pos = getMyPosition(update.getPositionTo(), reorder, myContext);

      if (pos != null) {
        // "my" position
        if (RowUtil.isItemType(pos.getUnder(), "com.almworks.jira.structure:type-loop-marker"))
          return UpdateOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.under-loop"));
        if (isCreatedByMe(row, myContext)) {
          if (RowUtil.isItemType(row, "com.almworks.jira.structure:type-loop-marker"))
            return UpdateOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.loop-marker"));
          StructurePosition from = getMyPosition(update.getPositionFrom(), false, myContext);
          assert from != null;
          return UpdateOptions.options(
            DomainUpdate.move(row, fragment, from, pos),
            DomainUpdate.disown(row, fragment, from)
          );
        }
        return UpdateOptions.primary(isTouchedByMe(row, myContext)
          ? DomainUpdate.adopt(fragment, pos)
          : DomainUpdate.add(fragment, pos));
      } else {
        // not my position

        if (isCreatedByMe(row, myContext)) {
          if (RowUtil.isItemType(row, "com.almworks.jira.structure:type-loop-marker"))
            return UpdateOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.loop-marker"));
          if (isTouchedByMe(update.getPositionTo().getUnder(), myContext)) {
            // The target parent is touched yet getMyPosition returned null, which with a touched
            // parent happens only when reorder is true and neither neighbor was created here.
            assert reorder; // otherwise unmoveable

            // offer move or disown
            StructurePosition from = getMyPosition(update.getPositionFrom(), false, myContext);
            assert from != null;
            return UpdateOptions.options(
              DomainUpdate.move(row, fragment, from, update.getPositionTo()),
              DomainUpdate.disown(row, fragment, from)
            );
          } else {
            // moving out; disown
            StructurePosition from = getMyPosition(update.getPositionFrom(), false, myContext);
            assert from != null;
            return UpdateOptions.secondary(
              DomainUpdate.disown(row, fragment, from)
            );
          }
        }

        return UpdateOptions.none();
      }
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Remove update) {
      StructureRow row = update.getRow();
      if (isCreatedByMe(row, myContext)) {
        ItemForest fragment = update.getFragment();
        // Removing a loop marker removes the row named by the marker's item id instead, with an
        // empty fragment.
        if (RowUtil.isItemType(row, "com.almworks.jira.structure:type-loop-marker")) {
          // loop marker: remove the row it refers to
          row = myContext.getRow(row.getItemId().getLongId());
          fragment = ImmutableItemForest.EMPTY;
        }

        // remove at my position
        StructurePosition pos = getMyPosition(update.getPositionFrom(), false, myContext);
        assert pos != null;
        return UpdateOptions.secondary(DomainUpdate.remove(row, fragment, pos));
      }
      return UpdateOptions.none();
    }
  }

  /**
   * Carries out the chosen update through the generator's handler and records the outcome and its
   * description on the context.
   */
  private class HandleDomainUpdate implements DomainUpdate.Visitor<Void> {
    private final UpdateContext myContext;

    public HandleDomainUpdate(UpdateContext context) {
      myContext = context;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Add update) {
      // Adds deeper than the "to" limit, and fragments that contain generator rows, yield instead
      // of reaching the handler.
      if (isBelowLevelTo(update.getPositionTo())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.level"));
        return null;
      }
      if (hasGenerators(update.getFragment())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-generator"));
        return null;
      }
      UpdateHandlingGenerator.Extender.ExtenderUpdateHandler updateHandler = getUpdateHandler();
      if (updateHandler == null) {
        myContext.block(getNoUpdateHandlerMessage(update));
      } else {
        // Run backwards; cancel as soon as new move is not done

        ForestParentChildrenVisitor visitor = new ForestParentChildrenVisitor() {
          @Override
          public boolean visit(@NotNull Forest forest, long parentId, @NotNull LongList children) {
            if (children.isEmpty())
              return true;

            StructureRow parent = parentId == 0
              ? update.getPositionTo().getUnder()
              : update.getFragment().getRow(parentId);
            StructureRow sibling1 = parentId == 0 ? update.getPositionTo().getAfter() : StructureRow.ROW_ZERO;
            StructureRow child1 = update.getFragment().getRow(children.get(0));

            for (int i = 0, size = children.size(); i < size; i++) {
              StructureRow sibling2;
              if (i == size - 1)
                sibling2 = parentId == 0 ? update.getPositionTo().getBefore() : StructureRow.ROW_ZERO;
              else
                sibling2 = update.getFragment().getRow(children.get(i + 1));

              // do not reimport deep moved
              if (parentId == 0 || !update.isAdopt() || !(myContext.getCreator(child1.getRowId()) instanceof ExtenderDriver))
                updateHandler.moveExtension(child1, null, PositionImpl.position(parent, sibling1, sibling2), myContext);

              // Shifts the window one step to the right, so the next child is the former right
              // neighbor.
              sibling1 = child1;
              child1 = sibling2;
            }

            // continue iteration until blocked
            return myContext.getOutcome() != Outcome.BLOCKED;
          }
        };
        Forest forestImpl = update.getFragment().getForest();
        forestImpl.visitParentChildrenUpwards(visitor);
        // finally process roots
        visitor.visit(forestImpl, 0, forestImpl.getRoots());
        // The add description is recorded only if every handler call left the outcome HANDLED.
        if (myContext.getOutcome() == Outcome.HANDLED)
          myContext.handle(updateHandler.getAddOptionDescription());
      }
      return null;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Copy update) {
      return visit(DomainUpdate.add(update.getFragment(), update.getPositionTo()));
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Move update) {
      if (isBelowLevelTo(update.getPositionTo())) {
        myContext.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.block.level"));
        return null;
      }
      UpdateHandlingGenerator.Extender.ExtenderUpdateHandler updateHandler = getUpdateHandler();
      if (updateHandler == null) {
        myContext.block(getNoUpdateHandlerMessage(update));
        return null;
      }
      // A reorder whose target does not resolve to this extender's position is blocked with no
      // message; other reorders go to reorderExtension, and non-reorder moves go to moveExtension
      // with both positions.
      boolean reorder = isReorder(update);
      if (reorder) {
        if (getMyPosition(update.getPositionTo(), true, myContext) == null) {
          myContext.block(null); // no description
        } else {
          updateHandler.reorderExtension(update.getRow(), update.getPositionFrom(), update.getPositionTo(), myContext);
        }
      } else {
        updateHandler.moveExtension(update.getRow(), update.getPositionFrom(), update.getPositionTo(), myContext);
      }
      if (myContext.getOutcome() == Outcome.HANDLED)
        myContext.handle(reorder ? updateHandler.getReorderOptionDescription() : updateHandler.getMoveOptionDescription());
      return null;
    }

    @Override
    public Void visit(@NotNull DomainUpdate.Remove update) {
      UpdateHandlingGenerator.Extender.ExtenderUpdateHandler updateHandler = getUpdateHandler();
      if (updateHandler == null) {
        myContext.block(getNoUpdateHandlerMessage(update));
        return null;
      }
      // A remove is passed to the handler as a move with a null target.
      updateHandler.moveExtension(update.getRow(), update.getPositionFrom(), null, myContext);
      return null;
    }

    /**
     * Subtracting one still allows a row one level deeper than "to". With to=2, a target at
     * relative level 3 gives pLevel 2, which is allowed; level 4 gives 3 > 2, so the update
     * yields.
     */
    private boolean isBelowLevelTo(StructurePosition pos) {
      Integer levelTo = StructureUtil.getSingleParameterInteger(myParameters, "to");
      if (levelTo == null)
        return false;
      int pLevel = getRelativeLevelAt(pos, myContext) - 1/*allow levelTo+1*/;
      return pLevel > levelTo;
    }
  }

  /////////////////////////////////////////
  // Use to guard exceptions in user code
  /////////////////////////////////////////
  private class SafeHandler implements UpdateHandlingGenerator.Extender.ExtenderUpdateHandler {
    private final UpdateHandlingGenerator.Extender.ExtenderUpdateHandler myUnsafe;

    public SafeHandler(UpdateHandlingGenerator.Extender.ExtenderUpdateHandler unsafe) {
      myUnsafe = unsafe;
    }

    @Override
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from,
      @Nullable StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.moveExtension(extension, from, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("moveExtension", e);
        blockWithGeneratorError(context);
      }
    }

    @Override
    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from,
      @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        myUnsafe.reorderExtension(extension, from, to, context);
      } catch (Exception | LinkageError e) {
        logGeneratorError("reorderExtension", e);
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

    @NotNull
    @Override
    public String getReorderOptionDescription() {
      try {
        return myUnsafe.getReorderOptionDescription();
      } catch (Exception | LinkageError e) {
        logGeneratorError("getReorderOptionDescription", e);
        return getGeneratorErrorMessage();
      }
    }
  }
}
