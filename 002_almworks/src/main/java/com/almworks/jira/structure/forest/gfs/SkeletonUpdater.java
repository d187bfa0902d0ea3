/*
 * Sends edits made on generated structure rows back to the skeleton forest source given to the
 * constructor. GetActionOptions decides, for each add, copy, move or remove, whether the skeleton
 * can take the action and at which position, using getMyPositionTo to reject positions tied to
 * generated rows. handleDomainAction and apply pass the action through TransientAfterBeforeFixer
 * and then DisplayOrderFixer, turn it into a ForestAction with GetUfsAction, and give the
 * ActionContext an effect and inverse from UndoRedo. UndoRedo dry-runs, applies and undoes the
 * action, and records row id replacements in an UndoRedoContext so that later actions and undos
 * address the rows that now exist.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntProgression;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.fugue.Pair;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Handles updates coming from the layered {@link com.almworks.jira.structure.api.generator.StructureGenerator structure generators},
 * using the {@link ForestSource forest source} the generator has been producing as target.
 * Updates are routed to the target forest source as is whenever possible.
 */
public class SkeletonUpdater extends GeneratorDriver<NullInserter> {
  /**
   * Display orders returned by getDisplayOrder: detached inserters rank 100 and ordinary rows 200.
   * The empty row ranks 0, and effectors and other fixed generators take their rank from
   * GeneratingForestSource.ORDER_LA.
   */
  protected final int DETACHED_INSERTER_ORDER = 100;
  protected final int REGULAR_ROW_ORDER = 200;
  /**
   * Highest order that DisplayOrderFixer looks for; its scan of a fragment stops as soon as it
   * meets a row with this order.
   */
  protected final int MAX_ROW_ORDER = REGULAR_ROW_ORDER;

  @NotNull
  private final ForestSource mySkeleton;
  /**
   * Shown in the handled-action message; the constructor puts "???" in place of null and
   * abbreviates the text to at most 30 characters.
   */
  private final String myDescription;

  public SkeletonUpdater(@NotNull ForestSource skeleton, String description) {
    super(NullInserter.INSTANCE);
    mySkeleton = skeleton;
    myDescription = StringUtils.abbreviate(StructureUtil.nnv(description, "???"), 30);
  }

  @Override
  public boolean isProducer() {
    // Returning true makes getMyPositionTo reject a parent created by this driver, and a position
    // between two neighbours that this driver created.
    return true;
  }

  @Override
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull ActionContext context) {
    return action.accept(new GetActionOptions(context));
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull ActionContext context) {
    // A skeleton that is not actionable blocks every action before any rewriting happens.
    if (!mySkeleton.isActionable()) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.not-editable"));
      return;
    }
    if (action instanceof DomainAction.Move) {
      DomainAction.Move move = (DomainAction.Move) action;
      StructurePosition posTo = move.getPositionTo();
      // A reorder is checked without unwinding groupings, with the same position passed as both
      // original and unwound; if the skeleton cannot express it, it is blocked with no message.
      if (GfsUtil.isReorder(move) && getMyPositionTo(posTo, posTo, true, context) == null) {
        context.block(null);
        return;
      }
    }
    // The order matters: generated neighbours are first swapped for inserter or skeleton rows, so
    // DisplayOrderFixer then judges the display order of those replacement rows.
    action = action.accept(new TransientAfterBeforeFixer(context)).accept(new DisplayOrderFixer(context));
    ForestAction ufsAction = action.accept(new GetUfsAction());
    // One UndoRedoContext is stored in the ActionContext and reused by every action handled with
    // it, so row ids replaced by an earlier action are rewritten in later ones.
    UndoRedoContext urc = (UndoRedoContext) context.getObject(UndoRedoContext.class);
    if (urc == null) {
      urc = new UndoRedoContext();
      context.putObject(UndoRedoContext.class, urc);
    }
    // UndoRedo holds the state that both effects share: the rewritten action, its inverse once
    // computed, and a version counter.
    UndoRedo undoRedo = new UndoRedo(mySkeleton, ufsAction, urc, context);
    context.effect(undoRedo.getEffect(), undoRedo.getInverse());
    // The message key comes from GetOptionKey by action kind, and the abbreviated description is
    // its argument.
    context.handle(StructureUtil.getTextInCurrentUserLocale(action.accept(new GetOptionKey()), myDescription));
  }

  /**
   * Applies a plain Move or Remove to the skeleton outside the option flow, and corrects positions
   * only for Move. It uses a fresh UndoRedoContext, so the replacements it records are not shared
   * with the context that handleDomainAction keeps.
   */
  void apply(ForestAction action, ActionContext context) {
    assert action instanceof ForestAction.Move || action instanceof ForestAction.Remove : action;
    if (action instanceof ForestAction.Move) {
      ForestAction.Move move = (ForestAction.Move) action;
      LongList rowIds = move.getRowIds();
      // The moved rows form a flat fragment: IntProgression.arithmetic(0, n, 0) yields n zeros, so
      // every row is a root. Three row ids give depths [0, 0, 0].
      ItemForest fragment = new ContextBackedItemForest(
        new ArrayForest(rowIds, IntProgression.arithmetic(0, rowIds.size(), 0)), context);
      StructurePosition to = new PositionImpl(context.getRow(move.getUnder()), context.getRow(move.getAfter()),
        context.getRow(move.getBefore()));
      // The fixers only visit DomainActions, so a throwaway move with the zero row and the zero
      // source position is built just to carry the target through both fixers.
      to = DomainAction.move(StructureRow.ROW_ZERO, fragment, PositionImpl.POS_ZERO, to)
        .accept(new TransientAfterBeforeFixer(context))
        .accept(new DisplayOrderFixer(context))
        .getPositionTo();
      // Rebuilt with the same row ids and the corrected under, after and before ids.
      action = new ForestAction.Move(rowIds, to.getUnder().getRowId(), to.getAfter().getRowId(), to.getBefore().getRowId());
    }
    UndoRedoContext urc = new UndoRedoContext();
    UndoRedo undoRedo = new UndoRedo(mySkeleton, action, urc, context);
    context.effect(undoRedo.getEffect(), undoRedo.getInverse());
  }


  /**
   * Returns the position the skeleton should use, or null when it cannot take the target. original
   * is used only to find the creator of the parent after grouper copies are unwound, and unwound
   * supplies the rows that are judged. When reorder is set, a position whose neighbours are not
   * static and not both empty gives null.
   */
  private StructurePosition getMyPositionTo(StructurePosition original, StructurePosition unwound, boolean reorder,
    ActionContext context)
  {
    // A parent created by a producing driver, such as a SkeletonUpdater, cannot receive rows.
    StructureRow under0 = unwindGrouperCopies(original.getUnder(), context);
    GeneratorDriver creator = context.getGenerator(TransientRow.getCreatorId(under0));
    if (creator != null && creator.isProducer())
      return null;
    StructureRow under = unwound.getUnder();
    StructureRow after = unwound.getAfter();
    StructureRow before = unwound.getBefore();
    // The new parent must be the empty row or a static row.
    if (!isZero(under) && !isStatic(under))
      return null;
    // Rejects the slot right after a generator row whose driver is an inserter and not a fixed
    // generator, when the provenance of the before row contains that generator row.
    if (StructureRows.isGenerator(after)) {
      GeneratorDriver generator = context.getGenerator(after.getRowId());
      if (generator instanceof InserterDriver && !isFixedGenerator(after, context) &&
        context.getProvenance(before.getRowId()).contains(after.getRowId()))
        return null;
    }
    // Two static or two empty neighbours are kept as they are. With one static neighbour, the
    // other is replaced with the empty row, so the skeleton anchors only on the static one.
    if ((isStatic(after) && isStatic(before)) || (isZero(after) && isZero(before)))
      return PositionImpl.position(under, after, before);
    if (isStatic(after))
      return PositionImpl.position(under, after, StructureRow.ROW_ZERO);
    if (isStatic(before))
      return PositionImpl.position(under, StructureRow.ROW_ZERO, before);
    // From here no neighbour is static; a manual-adjustment row as the creator of either neighbour
    // rejects the position.
    long afterById = TransientRow.getCreatorId(after);
    long beforeById = TransientRow.getCreatorId(before);
    if (isManualAdjuster(context.getRow(afterById)) || isManualAdjuster(context.getRow(beforeById)))
      return null;
    // Two neighbours made by the same producing driver also reject it.
    if (afterById != 0 && beforeById == afterById) {
      GeneratorDriver afterBy = context.getGenerator(afterById);
      if (afterBy != null && afterBy.isProducer())
        return null;
    }
    // Whatever is left is accepted for add, copy or a move that is not a reorder, but refused for
    // a reorder.
    return reorder ? null : PositionImpl.position(under, after, before);
  }

  /**
   * A static row is a real row that no generator created: it is non-zero and its creator id is 0.
   */
  private boolean isStatic(StructureRow row) {
    return !isZero(row) && TransientRow.getCreatorId(row) == 0L;
  }

  private boolean isFixedGenerator(StructureRow row, ActionContext context) {
    return StructureRows.isGenerator(row) && !context.isAttachedInserter(row);
  }

  /**
   * Matches on the item type string of the row's item id.
   */
  private boolean isManualAdjuster(StructureRow row) {
    return row.getItemId().getItemType().equals("com.almworks.jira.structure:type-gfs-manual-adjustments");
  }

  /**
   * Ranks a row for the ordering checks. The empty row gives 0, and a generator row with a
   * temporary id, or one that is not an attached inserter, gives 100 when its driver is an
   * InserterDriver. Any row that is neither an effector nor such a generator gives 200.
   */
  private int getDisplayOrder(StructureRow row, ActionContext context) {
    if (isZero(row))
      return 0;
    if (StructureRows.isEffector(row))
      return (int) GeneratingForestSource.ORDER_LA.la((AutomationDriver) row::getRowId);
    // The driver comes from the row's item and is passed through NullDriver.wrap with the row id
    // before its type is checked.
    if ((IdPartitioning.isTemporaryId(row.getRowId()) && StructureRows.isGenerator(row)) || isFixedGenerator(row, context)) {
      GeneratorDriver driver = NullDriver.wrap(row.getItem(GeneratorDriver.class), row.getRowId());
      return driver instanceof InserterDriver ? DETACHED_INSERTER_ORDER : (int) GeneratingForestSource.ORDER_LA.la(driver);
    }
    return REGULAR_ROW_ORDER;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * Decides what the skeleton can offer for each action: a primary or secondary action, a choice
   * of options, a block, or none. Targets are unwound from groupings first and then checked with
   * getMyPositionTo.
   */
  private final class GetActionOptions implements DomainAction.Visitor<ActionOptions> {
    private final ActionContext myContext;

    public GetActionOptions(ActionContext context) {
      myContext = context;
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Add add) {
      // Add and copy never count as reorders, so any position the skeleton accepts is offered;
      // copy also unwinds grouper copies in its original rows.
      StructurePosition posTo = unwindGroupings(add.getPositionTo(), myContext);
      posTo = SkeletonUpdater.this.getMyPositionTo(add.getPositionTo(), posTo, false, myContext);
      return posTo != null ? ActionOptions.primary(DomainAction.add(add.getFragment(), posTo)) : ActionOptions.none();
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Copy copy) {
      StructurePosition posTo = unwindGroupings(copy.getPositionTo(), myContext);
      posTo = SkeletonUpdater.this.getMyPositionTo(copy.getPositionTo(), posTo, false, myContext);
      return posTo != null
          ? ActionOptions.primary(DomainAction.copy(copy.getFragment(), posTo, unwindGrouperCopies(copy.getOriginalRows(), myContext)))
          : ActionOptions.none();
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Move move) {
      StructurePosition posTo0 = unwindGroupings(move.getPositionTo(), myContext);
      StructurePosition posFrom = unwindGroupings(move.getPositionFrom(), myContext);
      // reorder compares the unwound source and target positions; it turns on the stricter rule in
      // getMyPositionTo and the display-order checks below.
      boolean reorder = GfsUtil.isReorder(posFrom, posTo0);
      StructurePosition posTo = SkeletonUpdater.this.getMyPositionTo(move.getPositionTo(), posTo0, reorder, myContext);
      StructureRow row = unwindGrouperCopies(move.getRow(), myContext);
      ItemForest subtree = move.getFragment();
      if (posTo != null) {
        if (reorder) {
          int rowOrder = getDisplayOrder(row, myContext);
          int afterOrder = getDisplayOrder(posTo.getAfter(), myContext);
          // A reordered row may not go after a row of higher display order, nor before one of
          // lower order; an empty neighbour (0) never blocks. A regular row (200) placed before a
          // detached inserter (100) is blocked, and so is a detached inserter placed after a
          // regular row.
          if (afterOrder > 0 && afterOrder > rowOrder)
            return ActionOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.display-order"));
          int beforeOrder = getDisplayOrder(posTo.getBefore(), myContext);
          if (beforeOrder > 0 && beforeOrder < rowOrder)
            return ActionOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.display-order"));
        }
        // A static row can be moved within the skeleton or disowned; a generated row can only be
        // adopted at the target.
        return isStatic(row) ? ActionOptions.options(DomainAction.move(row, subtree, posFrom, posTo), DomainAction.disown(row, subtree, posFrom))
          : ActionOptions.primary(DomainAction.adopt(subtree, posTo));
      } else if (isStatic(row)) {
        // When only the reorder rule rejected the target, the original move is offered next to
        // disown; otherwise disown is the only option, and it is secondary.
        if (reorder && SkeletonUpdater.this.getMyPositionTo(move.getPositionTo(), posTo0, false, myContext) != null)
          return ActionOptions.options(move, DomainAction.disown(row, subtree, posFrom));
        return ActionOptions.secondary(DomainAction.disown(row, subtree, posFrom));
      } else {
        return ActionOptions.none();
      }
    }

    @Override
    public ActionOptions visit(@NotNull DomainAction.Remove remove) {
      // Only static rows can be removed from the skeleton, and the removal carries the unwound
      // source position.
      StructureRow row = unwindGrouperCopies(remove.getRow(), myContext);
      return isStatic(row) ? ActionOptions.secondary(DomainAction.remove(row, remove.getFragment(), unwindGroupings(remove.getPositionFrom(), myContext)))
          : ActionOptions.none();
    }
  }

  /**
   * Applies corrections to the given action (fixes its position). {@link PositionFixer#fixPosition(ItemForest,
   * StructurePosition) fixPosition()} should return null if no corrections are needed, or provide a corrected position
   * for the given action.
   */
  private abstract class PositionFixer implements DomainAction.Visitor<DomainAction> {
    protected final ActionContext myContext;

    public PositionFixer(ActionContext context) {
      myContext = context;
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Add add) {
      // The adopt flag is kept when the add is rebuilt.
      StructurePosition posTo = fixPosition(add.getFragment(), add.getPositionTo());
      if (posTo != null)
        return add.isAdopt() ? DomainAction.adopt(add.getFragment(), posTo) : DomainAction.add(add.getFragment(), posTo);
      else
        return add;
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Copy copy) {
      StructurePosition posTo = fixPosition(copy.getFragment(), copy.getPositionTo());
      if (posTo != null)
        return DomainAction.copy(copy.getFragment(), posTo, copy.getOriginalRows());
      else
        return copy;
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Move move) {
      StructurePosition posTo = fixPosition(move.getFragment(), move.getPositionTo());
      // Both source and target are fixed; a new move is built only if one of them changed, and the
      // other is kept as given.
      StructurePosition posFrom = fixPosition(move.getFragment(), move.getPositionFrom());
      if (posTo != null || posFrom != null) {
        return DomainAction.move(move.getRow(), move.getFragment(),
            posFrom == null ? move.getPositionFrom() : posFrom,
            posTo == null ? move.getPositionTo() : posTo);
      } else {
        return move;
      }
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Remove remove) {
      StructurePosition posFrom = fixPosition(remove.getFragment(), remove.getPositionFrom());
      if (posFrom != null)
        return DomainAction.remove(remove.getRow(), remove.getFragment(), posFrom);
      else
        return remove;
    }

    protected abstract StructurePosition fixPosition(ItemForest fragment, StructurePosition pos);
  }

  /**
   * Replaces {@code after} and {@code before} rows created by generators with inserter rows or rows of the skeleton.
   */
  private final class TransientAfterBeforeFixer extends PositionFixer {
    public TransientAfterBeforeFixer(ActionContext context) {
      super(context);
    }

    @Override
    protected StructurePosition fixPosition(ItemForest fragment, StructurePosition pos) {
      StructureRow after = pos.getAfter();
      StructureRow before = pos.getBefore();
      // A neighbour for which no generator is found by its creator id is kept; if neither has one,
      // no correction is made.
      GeneratorDriver afterBy = myContext.getGenerator(TransientRow.getCreatorId(after));
      GeneratorDriver beforeBy = myContext.getGenerator(TransientRow.getCreatorId(before));
      if (afterBy == null && beforeBy == null)
        return null;
      // A generated after row becomes its inserter row when the creator is an InserterDriver; for
      // other generators it becomes the last child of under in the current skeleton.
      if (afterBy instanceof InserterDriver)
        after = myContext.getRow(afterBy.getRowId());
      else if (afterBy != null)
        after = myContext.getRow(myContext.currentSkeleton().getLastChild(pos.getUnder().getRowId()));
      // A generated before row becomes its inserter row, or the empty row for other generators,
      // which leaves after to fix the place.
      if (beforeBy instanceof InserterDriver)
        before = myContext.getRow(beforeBy.getRowId());
      else if (beforeBy != null)
        before = StructureRow.ROW_ZERO;
      return PositionImpl.position(pos.getUnder(), after, before);
    }
  }

  /**
   * Drops {@code after} or {@code before} when its display order (effectors, detached inserters) is lower than
   * the highest display order among the rows of the fragment.
   */
  private final class DisplayOrderFixer extends PositionFixer {
    public DisplayOrderFixer(ActionContext context) {
      super(context);
    }

    @Override
    protected StructurePosition fixPosition(ItemForest fragment, StructurePosition pos) {
      StructureRow after = pos.getAfter();
      StructureRow before = pos.getBefore();
      int afterOrder = getDisplayOrder(after, myContext);
      int beforeOrder = getDisplayOrder(before, myContext);
      // Nothing changes unless a neighbour has an order above 0 and below MAX_ROW_ORDER; regular
      // and empty neighbours never cause a drop.
      if ((afterOrder > 0 && afterOrder < MAX_ROW_ORDER) || (beforeOrder > 0 && beforeOrder < MAX_ROW_ORDER)) {
        int maxOrder = 0;
        // The scan can stop at MAX_ROW_ORDER because any neighbour that passed the check above is
        // then already below the maximum, so further rows cannot change the result.
        rowsLoop:
        for (LongIterator it : fragment.getForest().getRows()) {
          maxOrder = Math.max(maxOrder, getDisplayOrder(fragment.getRow(it.value()), myContext));
          if (maxOrder == MAX_ROW_ORDER)
            break rowsLoop;
        }
        boolean update = false;
        // If after is a detached inserter (100) and the fragment holds a regular row (200), then
        // 100 < 200 and after becomes the empty row; a fragment made only of detached inserters
        // has a maximum of 100, and after stays.
        if (afterOrder > 0 && afterOrder < maxOrder) {
          after = StructureRow.ROW_ZERO;
          update = true;
        }
        if (beforeOrder > 0 && beforeOrder < maxOrder) {
          before = StructureRow.ROW_ZERO;
          update = true;
        }
        return update ? PositionImpl.position(pos.getUnder(), after, before) : null;
      }
      return null;
    }
  }

  /**
   * Turns a domain action into the skeleton's ForestAction by row ids. Fragments that are added or
   * copied have their generator semantics cleared, and a move or remove names only the action's
   * own row.
   */
  private static final class GetUfsAction implements DomainAction.Visitor<ForestAction> {
    @Override
    public ForestAction visit(@NotNull DomainAction.Add add) {
      return new ForestAction.Add(GfsUtil.clearGeneratorSemantics(add.getFragment()),
        add.getPositionTo().getUnder().getRowId(), add.getPositionTo().getAfter().getRowId(),
        add.getPositionTo().getBefore().getRowId());
    }

    @Override
    public ForestAction visit(@NotNull DomainAction.Copy copy) {
      return new ForestAction.Copy(GfsUtil.clearGeneratorSemantics(copy.getFragment()), copy.getPositionTo().getUnder().getRowId(),
          copy.getPositionTo().getAfter().getRowId(), copy.getPositionTo().getBefore().getRowId(),
          originalRowIds(copy.getOriginalRows()));
    }

    /**
     * Builds the id map for a copy: each key is kept and its row value becomes that row's id.
     */
    private LongLongMap originalRowIds(LongObjMap<StructureRow> originalRows) {
      LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap(originalRows.size());
      for (LongObjIterator<StructureRow> it : originalRows) {
        result.put(it.left(), it.right().getRowId());
      }
      return result;
    }

    @Override
    public ForestAction visit(@NotNull DomainAction.Move move) {
      return new ForestAction.Move(LongArray.create(move.getRow().getRowId()),
        move.getPositionTo().getUnder().getRowId(), move.getPositionTo().getAfter().getRowId(),
        move.getPositionTo().getBefore().getRowId());
    }

    @Override
    public ForestAction visit(@NotNull DomainAction.Remove remove) {
      return new ForestAction.Remove(LongArray.create(remove.getRow().getRowId()));
    }
  }

  /**
   * Row id replacements reported by the skeleton, collected across actions so that ids in later
   * actions and undos can be rewritten to the rows that now exist.
   */
  private static class UndoRedoContext {
    /**
     * Created on the first batch that is not empty; while it is null, replaceRowIds returns
     * actions unchanged.
     */
    private LongLongHppcOpenHashMap myReplacements = null;

    public UndoRedoContext() {
    }

    public void addRowIdReplacements(LongLongMap replacements) {
      if (replacements == null || replacements.isEmpty())
        return;
      if (myReplacements == null)
        myReplacements = LongLongHppcOpenHashMap.createForAdd(replacements.size());
      for (LongLongIterator it : replacements) {
        // put returns the earlier target of this key, or 0 when the key is new; that earlier
        // target is also pointed at the new id. After {5→9}, a batch {5→20} leaves 5→20 and 9→20.
        long oldId = myReplacements.put(it.left(), it.right());
        if (oldId != 0L)
          myReplacements.put(oldId, it.right());
      }
    }

    /**
     * Rewrites under, after, before and the acted-on row ids, but leaves fragments and copy
     * originals as they are.
     */
    public ForestAction replaceRowIds(ForestAction action) {
      if (myReplacements == null || myReplacements.isEmpty())
        return action;
      if (action instanceof ForestAction.Add) {
        ForestAction.Add add = (ForestAction.Add) action;
        return new ForestAction.Add(add.getFragment(), replace(add.getUnder()), replace(add.getAfter()),
          replace(add.getBefore()));
      } else if (action instanceof ForestAction.Copy) {
        ForestAction.Copy copy = (ForestAction.Copy) action;
        return new ForestAction.Copy(copy.getFragment(), replace(copy.getUnder()), replace(copy.getAfter()),
            replace(copy.getBefore()), copy.getOriginalRows());
      } else if (action instanceof ForestAction.Move) {
        ForestAction.Move move = (ForestAction.Move) action;
        return new ForestAction.Move(replace(move.getRowIds()), replace(move.getUnder()), replace(move.getAfter()),
          replace(move.getBefore()));
      } else if (action instanceof ForestAction.Remove) {
        return new ForestAction.Remove(replace(((ForestAction.Remove) action).getRowIds()));
      } else {
        assert false : action;
        return action;
      }
    }


    private LongList replace(LongList rowIds) {
      LongArray result = new LongArray(rowIds.size());
      for (LongIterator it : rowIds) {
        result.add(replace(it.value()));
      }
      return result;
    }

    /**
     * Follows the chain to its end: with 5→9 and 9→12, row 5 becomes 12. lget reads the value
     * found by the containsKey lookup just before it.
     */
    private long replace(long rowId) {
      while (myReplacements.containsKey(rowId)) {
        rowId = myReplacements.lget();
      }
      return rowId;
    }
  }

  /**
   * Effect and inverse for one ForestAction on the skeleton. Both lambdas lock this UndoRedo
   * instance, so preparing, applying and undoing never interleave.
   */
  private static class UndoRedo {
    private final ForestSource mySkeleton;
    private final ForestAction myUfsAction;
    private final UndoRedoContext myUndoRedoContext;
    private final ActionEffect myEffect;
    private final ActionEffect myInverse;
    private ActionContext myActionContext;
    private List<ForestAction> myUfsInverse;
    /**
     * Raised by every apply and every undo; an apply compares it with the value it saw when it was
     * prepared.
     */
    private int myVersion = 0;

    public UndoRedo(ForestSource skeleton, ForestAction ufsAction, UndoRedoContext undoRedoContext,
      ActionContext actionContext)
    {
      mySkeleton = skeleton;
      myUfsAction = ufsAction;
      myUndoRedoContext = undoRedoContext;
      myActionContext = actionContext;
      // The effect works in two stages: it rewrites ids and dry-runs the action, blocking on a
      // StructureException, then registers a runnable that applies the same captured action and
      // version.
      myEffect = effectContext -> {
        int version;
        final ForestAction action;
        synchronized (this) {
          version = myVersion;
          action = myUndoRedoContext.replaceRowIds(myUfsAction);
          try {
            // dry run to validate the action before it is executed
            mySkeleton.apply(action, Collections.singletonMap("dryRun", true));
          } catch (StructureException e) {
            effectContext.block(e.getLocalizedMessage());
            return;
          }
        }
        effectContext.effect(null, () -> {
          synchronized (this) {
            // A version change since the dry run means this pair touched the skeleton in between,
            // so the apply fails with a concurrent-action error rather than use stale ids.
            if (version != myVersion)
              throw StructureErrors.FOREST_SOURCE_ACTION_FAILED.withLocalizedMessage("s.ext.gen.error.concurrent-action");
            // The inverse is computed before applying, because it reads the current positions of
            // the moved or removed rows from the skeleton.
            myUfsInverse = getInverse(action);
            ActionResult result = mySkeleton.apply(action);
            LongLongMap replacements = result.getRowIdReplacements();
            myUndoRedoContext.addRowIdReplacements(replacements);
            myVersion++;
            // Replacements are passed to the action context on the first apply only; clearing the
            // reference stops a later redo from reporting them again.
            if (myActionContext != null && replacements != null && !replacements.isEmpty())
              myActionContext.addRowIdReplacements(replacements);
            myActionContext = null;
          }
        });
      };
      // Undo replays the stored inverse actions in order and rewrites ids before each one, so that
      // rows replaced by the apply or by earlier inverse steps are found.
      myInverse = effectContext -> effectContext.effect(null, () -> {
        synchronized (this) {
          assert myUfsInverse != null;
          Map<String, Object> params = ImmutableMap.of("ignoreSizeLimit", true, "reuseRows", true);
          for (ForestAction action : myUfsInverse) {
            action = myUndoRedoContext.replaceRowIds(action);
            ActionResult result = mySkeleton.apply(action, params);
            myUndoRedoContext.addRowIdReplacements(result.getRowIdReplacements());
          }
          myVersion++;
        }
      });
    }

    public ActionEffect getEffect() {
      return myEffect;
    }

    public ActionEffect getInverse() {
      return myInverse;
    }

    /**
     * Builds the actions that undo the given one from the skeleton's latest forest. Add and copy
     * are undone by removing the fragment's roots, whose ids are rewritten at undo time through
     * the recorded replacements.
     */
    private List<ForestAction> getInverse(ForestAction action) {
      if (action instanceof ForestAction.Add) {
        return Collections.singletonList(new ForestAction.Remove(((ForestAction.Add) action).getFragment().getForest().getRoots()));
      } else if (action instanceof ForestAction.Copy) {
        return Collections.singletonList(new ForestAction.Remove(((ForestAction.Copy) action).getFragment().getForest().getRoots()));
      } else if (action instanceof ForestAction.Move) {
        // A move is undone by moving each run of adjacent siblings back to its old under, after
        // and before.
        ForestAction.Move move = (ForestAction.Move) action;
        Forest forest = mySkeleton.getLatest().getForest();
        List<Pair<IntArray, long[]>> pairs = getForestPositions(move.getRowIds(), forest);
        List<ForestAction> actions = new ArrayList<ForestAction>(pairs.size());
        for (Pair<IntArray, long[]> pair : pairs) {
          LongArray rows = new LongArray();
          for (IntIterator it : pair.left()) {
            rows.add(forest.getRow(it.value()));
          }
          long[] pos = pair.right();
          actions.add(new ForestAction.Move(rows, pos[0], pos[1], pos[2]));
        }
        return actions;
      } else if (action instanceof ForestAction.Remove) {
        // A remove is undone by adding back each run with all its descendants at the old position.
        ForestAction.Remove remove = (ForestAction.Remove) action;
        Forest forest = mySkeleton.getLatest().getForest();
        RowManager rm = JiraComponents.getOSGiComponentInstanceOfType(RowManager.class);
        List<Pair<IntArray, long[]>> pairs = getForestPositions(remove.getRowIds(), forest);
        List<ForestAction> actions = new ArrayList<ForestAction>(pairs.size());
        for (Pair<IntArray, long[]> pair : pairs) {
          LongArray rows = new LongArray();
          IntArray depths = new IntArray();
          for (IntIterator it : pair.left()) {
            int index = it.value();
            long rowId = forest.getRow(index);
            int depth = forest.getDepth(index);
            rows.add(rowId);
            // Depths are stored relative to the removed row, so each removed row is a root of the
            // rebuilt fragment; source depths 2, 3, 4 become 0, 1, 2.
            depths.add(0);
            // Descendants are the rows that follow and are deeper than the removed row; the first
            // row at its depth or shallower ends the subtree.
            for (index++; index < forest.size(); index++) {
              if (forest.getDepth(index) > depth) {
                rows.add(forest.getRow(index));
                depths.add(forest.getDepth(index) - depth);
              } else
                break;
            }
          }
          Forest subtree = new ArrayForest(rows, depths, true);
          long[] pos = pair.right();
          actions.add(new ForestAction.Add(new ManagerBackedItemForest(subtree, rm), pos[0], pos[1], pos[2]));
        }
        return actions;
      } else {
        assert false : action;
        return null;
      }
    }

    /**
     * Groups the given rows into runs of consecutive siblings, each paired with its position in the forest
     * as {under, after, before}.
     */
    private List<Pair<IntArray, long[]>> getForestPositions(LongList rowIds, Forest forest) {
      // beforeIndex holds the subtree end of the previous row, which is where the next row must
      // start to join the same run; MIN_VALUE means there is no run yet.
      int beforeIndex = Integer.MIN_VALUE;
      int lastDepth = Integer.MIN_VALUE;
      IntArray indices = null;
      long[] position = null;
      List<Pair<IntArray, long[]>> result = new ArrayList<Pair<IntArray, long[]>>();
      // Rows are taken in forest order so that adjacent siblings come one after another; ids not
      // in the forest are dropped.
      rowIds = inForestOrder(rowIds, forest);
      for (LongListIterator it = rowIds.iterator(); it.hasNext();) {
        long rowId = it.nextValue();
        int index = forest.indexOf(rowId);
        assert index >= 0 : rowId;
        int depth = forest.getDepth(index);
        // With rows A(0), B(1), C(1), D(1), E(0), the ids B and C give one run [B, C] under A: C
        // starts at B's subtree end with the same depth.
        if (index == beforeIndex && depth == lastDepth) {
          assert indices != null;
          indices.add(index);
        } else {
          // A new run takes its under from the parent (0 for a root) and its after from the
          // preceding sibling; before is filled in below.
          indices = IntArray.create(index);
          int underIndex = forest.getParentIndex(index);
          long under = underIndex < 0 ? 0 : forest.getRow(underIndex);
          long after = forest.getPrecedingSiblingForIndex(index);
          position = new long[] {under, after, 0};
          result.add(Pair.pair(indices, position));
        }
        beforeIndex = forest.getSubtreeEnd(index);
        // The row at the subtree end is the next sibling only if it has the same depth, otherwise
        // 0 is used. Since this is overwritten for each row, the run's before follows its last
        // row; in the example above it ends as D.
        long before = beforeIndex < forest.size() && forest.getDepth(beforeIndex) >= depth ? forest.getRow(beforeIndex) : 0;
        position[2] = before;
        lastDepth = depth;
      }
      return result;
    }

    /**
     * Returns the given ids in the order the forest lists them.
     */
    private LongList inForestOrder(final LongList rowIds, final Forest forest) {
      LongSet rowSet = LongOpenHashSet.createFrom(rowIds);
      LongArray result = new LongArray(rowIds.size());
      for (LongIterator it : forest.getRows()) {
        if (rowSet.contains(it.value())) {
          result.add(it.value());
        }
      }
      return result;
    }

  }

  /**
   * Chooses the localized message key used by handleDomainAction; a copy uses the same key as an
   * add.
   */
  private final class GetOptionKey implements DomainAction.Visitor<String> {
    @Override
    public String visit(@NotNull DomainAction.Add add) {
      return add.isAdopt() ? "s.ext.gen.skeleton.option.adopt" : "s.ext.gen.skeleton.option.add";
    }

    @Override
    public String visit(@NotNull DomainAction.Copy copy) {
      return "s.ext.gen.skeleton.option.add";
    }

    @Override
    public String visit(@NotNull DomainAction.Move move) {
      return "s.ext.gen.skeleton.option.move";
    }

    @Override
    public String visit(@NotNull DomainAction.Remove remove) {
      return "s.ext.gen.skeleton.option.remove";
    }
  }
}
