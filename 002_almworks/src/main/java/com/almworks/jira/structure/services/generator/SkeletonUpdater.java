/*
 * Applies user edits to an editable static skeleton forest on behalf of the generator pipeline.
 * getUpdateOptions maps each incoming add, copy, move or remove onto skeleton coordinates and
 * offers it as a primary, secondary or blocked option. handleDomainUpdate then rewrites the chosen
 * update's neighbours past transient and display-ordered rows, converts it to an
 * UpdatableForestSource update, and registers a forward effect together with its inverse. Those
 * effects share one UndoRedoContext kept in the update context. It records row id replacements
 * returned by the skeleton, so later undo or redo steps address the ids the rows currently have.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.services.ManagerBackedItemForest;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.services2g.row.TransientRow;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.api2g.row.StructureRow.ROW_ZERO;
import static com.almworks.jira.structure.services.generator.PositionImpl.position;
import static com.almworks.jira.structure.services2g.row.RowUtil.isGenerator;
import static com.almworks.jira.structure.services2g.row.TransientRow.getCreatorId;
import static com.almworks.jira.structure.util.StructureUtil.getTextInCurrentUserLocale;
import static com.almworks.jira.structure.util.StructureUtil.nnv;

class SkeletonUpdater extends GeneratorDriver<NullInserter> {
  /**
   * Display orders used by getDisplayOrder. Detached inserter rows rank below regular rows, so the
   * move checks let a regular row follow such an inserter but not precede it.
   */
  protected final int DETACHED_INSERTER_ORDER = 100;
  protected final int REGULAR_ROW_ORDER = 200;

  /**
   * handleDomainUpdate blocks every update while this field is null.
   */
  private final UpdatableForestSource mySkeleton;
  private final String myDescription;

  public SkeletonUpdater(ForestSource skeleton, String description) {
    super(NullInserter.INSTANCE);
    mySkeleton = Util.cast(skeleton, UpdatableForestSource.class);
    // A null description becomes "???", and the text is abbreviated to at most 30 characters for
    // the option message.
    myDescription = StringUtils.abbreviate(nnv(description, "???"), 30);
  }

  /**
   * Returning true matters to getMyPositionTo, which refuses targets under rows whose creator
   * reports itself as a producer.
   */
  @Override
  public boolean isProducer() {
    return true;
  }

  @Override
  public UpdateOptions getUpdateOptions(@NotNull DomainUpdate update, @NotNull UpdateContext context) {
    return update.accept(new GetUpdateOptions(context));
  }

  @Override
  public void handleDomainUpdate(@NotNull DomainUpdate update, @NotNull UpdateContext context) {
    if (mySkeleton == null) {
      context.block(getTextInCurrentUserLocale("s.ext.gen.block.not-editable"));
      return;
    }
    // Reorders are checked again here with the reorder rules. If the target can't be mapped into
    // skeleton space, the update is blocked without a message.
    if (update instanceof DomainUpdate.Move && isReorder((DomainUpdate.Move) update) &&
            getMyPositionTo(((DomainUpdate.Move) update).getPositionTo(), true, context) == null ) {
      context.block(null);
      return;
    }

    // The order of the two passes matters. First, transient neighbours are swapped for inserter
    // rows, the skeleton's last child or zero. Then any neighbour whose display order is below the
    // fragment's is masked to zero.
    update = update.accept(new TransientAfterBeforeFixer(context)).accept(new DisplayOrderFixer(context));

    // Positions become raw row ids here; any later id changes are applied by UndoRedoContext when
    // the effect actually runs.
    UpdatableForestSource.Update ufsUpdate = update.accept(new GetUfsUpdate());
    UndoRedoContext urc = context.getObject(UndoRedoContext.class);
    // Any SkeletonUpdater working in the same update context reuses this one object, so
    // replacements recorded by one effect are seen by the others.
    if (urc == null) {
      urc = new UndoRedoContext();
      context.putObject(UndoRedoContext.class, urc);
    }
    UndoRedo undoRedo = new UndoRedo(mySkeleton, ufsUpdate, urc, context);
    // The inverse is only meaningful after the effect has run once, because the effect computes
    // the inverse update it replays.
    context.effect(undoRedo.getEffect(), undoRedo.getInverse());

    // The message key comes from GetOptionKey and is formatted with the abbreviated description.
    context.handle(getTextInCurrentUserLocale(update.accept(new GetOptionKey()), myDescription));
  }

  /**
   * Converts positionTo to new coordinates in static skeleton;
   * returns null if positionTo is in generator or inserter space, or insane
   */
  private StructurePosition getMyPositionTo(StructurePosition positionTo, boolean reorder, GeneratorDriver.UpdateContext context) {
    StructureRow under = positionTo.getUnder();

    // If under is in generator/inserter space then block.
    GeneratorDriver creator = context.getGenerator(getCreatorId(under));
    // This check uses the original under, before group rows are skipped.
    if (creator != null && creator.isProducer())
      return null;

    // Skip groups
    under = skipGroups(under, context);

    // At this point under is the nearest non-grouper row on its path, or zero.
    StructureRow before = positionTo.getBefore();
    StructureRow after = positionTo.getAfter();

    // Disallow access to items below virtual or generator rows
    if (!isZero(under) && !isStatic(under)) {
      return null;
    }

    // Disallow access to separated attached inserter
    if (isGenerator(after)) {
      GeneratorDriver generator = context.getGenerator(after.getRowId());
      // An attached inserter whose own row id is in the provenance of the before row produced that
      // row. Placing something between the inserter and its output is therefore refused.
      if (generator instanceof InserterDriver && !isFixedGenerator(after, context))
        if (context.getProvenance(before.getRowId()).contains(after.getRowId()))
          return null;
    }

    // If under is in static space and both neighbours are also in static space then return
    if (isStatic(after) && isStatic(before))
      return position(under, after, before);

    // If under is in skeleton space and both positions are skeleton space then return
    if (isZero(after) && isZero(before))
      return position(under, after, before);

    // If under is in skeleton space and either neighbour is in static space then we need to mask the other neighbour
    if (isStatic(after))
      return position(under, after, ROW_ZERO);
    // Example: with a static after row 12 and a generated before row, the result is (under, 12,
    // zero). With a static before row and a generated after row, the result is (under, zero,
    // before).
    if (isStatic(before))
      return position(under, ROW_ZERO, before);

    // Disallow addressing between attached inserter rows produced by the same generator
    GeneratorDriver afterBy = context.getGenerator(getCreatorId(after));
    GeneratorDriver beforeBy = context.getGenerator(getCreatorId(before));
    if (afterBy instanceof InserterDriver && beforeBy == afterBy)
      return null;

    // Disallow reorder after extender rows
    if (afterBy instanceof ExtenderDriver && reorder)
      return null;

    // Any remaining pair of neighbours, from different generators or non-inserters, passes through
    // unchanged.
    return position(under, after, before);
  }
  
  private boolean isStatic(StructureRow row) {
    // The zero row is neither static nor generated; static means a real row with creator id 0.
    return !isZero(row) && getCreatorId(row) == 0;
  }

  private StructureRow skipGroups(StructureRow under, GeneratorDriver.UpdateContext context) {
    LongArray path = context.currentForest().getPath(under.getRowId());
    // A row with no path in the current forest is returned as is.
    if (path.isEmpty())
      return under;
    path.reverse();
    // The walk runs along the path in reversed order and returns the first row whose creator isn't
    // a grouper. If every row on the path is a grouper row, the result is zero.
    for (LongIterator it : path) {
      GeneratorDriver creator = context.getCreator(it.value());
      if (!(creator instanceof GrouperDriver))
        return context.getRow(it.value());
    }
    return ROW_ZERO;
  }

  private boolean isFixedGenerator(StructureRow row, UpdateContext context) {
    // A generator row counts as fixed unless the context reports it as an attached inserter.
    return isGenerator(row) && !context.isAttachedInserter(row);
  }

  private int getDisplayOrder(StructureRow row, UpdateContext context) {
    if (isZero(row))
      return 0;
    // Only temporary generator rows and fixed generator rows get a special order. An attached
    // inserter with a permanent id falls through to REGULAR_ROW_ORDER.
    if ((IdPartitioning.isTemporaryId(row.getRowId()) && RowUtil.isGenerator(row)) || isFixedGenerator(row,context)) {
      GeneratorDriver driver = NullDriver.wrap(row.getItem(GeneratorDriver.class), row.getRowId());
      if (driver instanceof InserterDriver) {
        return DETACHED_INSERTER_ORDER;
      } else {
        // Generators other than inserters take their order from ORDER_LA, which can differ from
        // both constants.
        return GeneratingForestSource.ORDER_LA.la(driver);
      }
    }
    return REGULAR_ROW_ORDER;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * Decides what this driver offers for each update kind. An answer of none means the skeleton
   * takes no part in that update.
   */
  private final class GetUpdateOptions implements DomainUpdate.Visitor<UpdateOptions> {
    private final UpdateContext myContext;

    public GetUpdateOptions(UpdateContext context) {
      myContext = context;
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Add add) {
      StructurePosition posTo = getMyPositionTo(add.getPositionTo(), false, myContext);
      return posTo != null ?
        UpdateOptions.primary(DomainUpdate.add(add.getFragment(), posTo)) : UpdateOptions.none();
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Copy copy) {
      StructurePosition posTo = getMyPositionTo(copy.getPositionTo(), false, myContext);
      if (posTo == null)
        return UpdateOptions.none();
      // A copy stays a copy only if every fragment row traces back to a row in the skeleton;
      // otherwise it is offered as a plain add of the fragment.
      if (isCompleteCopy(copy))
        return UpdateOptions.primary(DomainUpdate.copy(copy.getFragment(), posTo, copy.getOriginalRows()));
      return UpdateOptions.primary(DomainUpdate.add(copy.getFragment(), posTo));
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Move move) {
      final boolean reorder = isReorder(move);
      StructurePosition posTo = getMyPositionTo(move.getPositionTo(), reorder, myContext);
      ItemForest fragment = move.getFragment();
      final StructurePosition posFrom = move.getPositionFrom();
      if (posTo != null) {
        if (reorder) {
          int rowOrder = getDisplayOrder(move.getRow(), myContext);
          int afterOrder = getDisplayOrder(posTo.getAfter(), myContext);
          // Example: a regular row (200) placed after a detached inserter (100) passes, but the
          // same row placed before that inserter (100 < 200) is blocked. A zero neighbour (order
          // 0) is never checked.
          if (afterOrder > 0 && afterOrder > rowOrder)
            return UpdateOptions.block(getTextInCurrentUserLocale("s.ext.gen.block.display-order"));
          int beforeOrder = getDisplayOrder(posTo.getBefore(), myContext);
          if (beforeOrder > 0 && beforeOrder < rowOrder)
            return UpdateOptions.block(getTextInCurrentUserLocale("s.ext.gen.block.display-order"));
        }
        // A static row gets a move as the main option and a disown as the alternative; a
        // non-static row is offered as an adopt of its fragment at the target.
        return isStatic(move.getRow()) ?
                UpdateOptions.options(DomainUpdate.move(move.getRow(), fragment, posFrom, posTo),
                        DomainUpdate.disown(move.getRow(), fragment, posFrom))
              : UpdateOptions.primary(DomainUpdate.adopt(fragment, posTo));
      }
      // posTo == null

      if (isStatic(move.getRow())) {
        if (reorder) {
          // The retry drops only the reorder-specific rule about extender rows. If it passes, the
          // offered move keeps the caller's unmapped target position.
          if (getMyPositionTo(move.getPositionTo(), false, myContext) != null)
            return UpdateOptions.options(
                    DomainUpdate.move(move.getRow(), fragment, posFrom, move.getPositionTo()),
                    DomainUpdate.disown(move.getRow(), fragment, posFrom));
          else
            return UpdateOptions.secondary(DomainUpdate.disown(move.getRow(), fragment, posFrom));
        }
        return UpdateOptions.secondary(DomainUpdate.disown(move.getRow(), fragment, posFrom));
      }
      // A non-static row with no usable target gives no option at all.
      return UpdateOptions.none();
    }

    @Override
    public UpdateOptions visit(@NotNull DomainUpdate.Remove remove) {
      // Only removals of static rows are offered, and only as a secondary option.
      if (isStatic(remove.getRow()))
        return UpdateOptions.secondary(remove);
      return UpdateOptions.none();
    }

    private boolean isCompleteCopy(@NotNull DomainUpdate.Copy copy) {
      for (LongIterator it: copy.getFragment().getForest().getRows()) {
        StructureRow original = copy.getOriginalRows().get(it.value());
        // Follows the chain of originals through transient rows until it reaches a static row or
        // zero.
        while (!isZero(original) && !isStatic(original)) {
          original = myContext.getRow(TransientRow.getOriginalId(original));
        }
        if ( !myContext.currentSkeleton().containsRow(original.getRowId()))
          return false;
      }
      return true;
    }
  }


  /**
   * Base for rewriting an update's positions. fixPosition returns null to keep a position, and
   * each visit rebuilds the update only when a position changed, keeping the adopt flag of adds.
   */
  private abstract class PositionFixer implements DomainUpdate.Visitor<DomainUpdate> {
    protected final UpdateContext myContext;

    public PositionFixer(UpdateContext context) {
      myContext = context;
    }

    @Override
    public DomainUpdate visit(@NotNull DomainUpdate.Add add) {
      StructurePosition posTo = fixPosition(add.getFragment(), add.getPositionTo());
      if (posTo != null)
        return add.isAdopt() ? DomainUpdate.adopt(add.getFragment(), posTo) : DomainUpdate.add(add.getFragment(), posTo);
      else
        return add;
    }

    @Override
    public DomainUpdate visit(@NotNull DomainUpdate.Copy copy) {
      StructurePosition posTo = fixPosition(copy.getFragment(), copy.getPositionTo());
      if (posTo != null)
        return DomainUpdate.copy(copy.getFragment(), posTo, copy.getOriginalRows());
      else
        return copy;
    }

    @Override
    public DomainUpdate visit(@NotNull DomainUpdate.Move move) {
      StructurePosition posTo = fixPosition(move.getFragment(), move.getPositionTo());
      // Move rewrites its source and target independently and keeps whichever one came back null.
      StructurePosition posFrom = fixPosition(move.getFragment(), move.getPositionFrom());
      if (posTo == null && posFrom == null)
        return move;
      else
        return DomainUpdate.move(move.getRow(), move.getFragment(),
                posFrom == null ? move.getPositionFrom() : posFrom,
                posTo == null ? move.getPositionTo() : posTo);
    }

    @Override
    public DomainUpdate visit(@NotNull DomainUpdate.Remove remove) {
      StructurePosition posFrom = fixPosition(remove.getFragment(), remove.getPositionFrom());
      if (posFrom != null)
        return DomainUpdate.remove(remove.getRow(), remove.getFragment(), posFrom);
      else
        return remove;
    }

    protected abstract StructurePosition fixPosition(ItemForest fragment, StructurePosition pos);
  }


  private final class TransientAfterBeforeFixer extends PositionFixer {
    public TransientAfterBeforeFixer(UpdateContext context) {
      super(context);
    }

    @Override
    protected StructurePosition fixPosition(ItemForest fragment, StructurePosition pos) {
      StructureRow after = pos.getAfter();
      StructureRow before = pos.getBefore();
      GeneratorDriver afterBy = myContext.getGenerator(getCreatorId(after));
      GeneratorDriver beforeBy = myContext.getGenerator(getCreatorId(before));
      // When neither neighbour has a generator creator, the position is kept.
      if (afterBy == null && beforeBy == null)
        return null;

      if (afterBy instanceof InserterDriver)
        after = myContext.getRow(afterBy.getRowId());
      else if (afterBy != null)
        after = myContext.getRow(myContext.currentSkeleton().getLastChild(pos.getUnder().getRowId()));

      if (beforeBy instanceof InserterDriver)
        before = myContext.getRow(beforeBy.getRowId());
      else if (beforeBy != null)
        before = ROW_ZERO;

      return position(pos.getUnder(), after, before);
    }
  }


  private final class DisplayOrderFixer extends PositionFixer {

    public DisplayOrderFixer(UpdateContext context) {
      super(context);
    }

    @Override
    protected StructurePosition fixPosition(ItemForest fragment, StructurePosition pos) {
      // The scan stops once a regular row is seen, since REGULAR_ROW_ORDER is then already the
      // running maximum.
      int maxOrder = 0;
      for (LongIterator it : fragment.getForest().getRows()) {
        maxOrder = Math.max(maxOrder, getDisplayOrder(fragment.getRow(it.value()), myContext));
        if (maxOrder == REGULAR_ROW_ORDER)
          break;
      }
      StructureRow after = pos.getAfter();
      StructureRow before = pos.getBefore();
      boolean update = false;
      int afterOrder = getDisplayOrder(after, myContext);
      // Example: a fragment with a regular row (max 200) placed after a detached inserter (100)
      // gets its after row masked to zero. An after row with order 200 or higher is kept.
      if (afterOrder > 0 && afterOrder < maxOrder) {
        after = ROW_ZERO;
        update = true;
      }
      int beforeOrder = getDisplayOrder(before, myContext);
      if (beforeOrder > 0 && beforeOrder < maxOrder) {
        before = ROW_ZERO;
        update = true;
      }
      return update ? position(pos.getUnder(), after, before) : null;
    }
  }


  /**
   * Positions are reduced to under, after and before ids. Move and Remove carry just the one row
   * id of the update.
   */
  private static final class GetUfsUpdate implements DomainUpdate.Visitor<UpdatableForestSource.Update> {
    @Override
    public UpdatableForestSource.Update visit(@NotNull DomainUpdate.Add add) {
      return new UpdatableForestSource.Update.Add(add.getFragment(),
              add.getPositionTo().getUnder().getRowId(),
              add.getPositionTo().getAfter().getRowId(),
              add.getPositionTo().getBefore().getRowId());
    }

    @Override
    public UpdatableForestSource.Update visit(@NotNull DomainUpdate.Copy copy) {
      return new UpdatableForestSource.Update.Copy(copy.getFragment(),
              copy.getPositionTo().getUnder().getRowId(),
              copy.getPositionTo().getAfter().getRowId(),
              copy.getPositionTo().getBefore().getRowId(),
              originalRowIds(copy.getOriginalRows()));
    }

    /**
     * Maps each fragment row id to the id of the row it was copied from.
     */
    private LongLongMap originalRowIds(LongObjMap<StructureRow> originalRows) {
      LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap(originalRows.size());
      for (LongObjIterator<StructureRow> it: originalRows) {
        result.put(it.left(), it.right().getRowId());
      }
      return result;
    }

    @Override
    public UpdatableForestSource.Update visit(@NotNull DomainUpdate.Move move) {
      return new UpdatableForestSource.Update.Move(LongArray.create(move.getRow().getRowId()),
              move.getPositionTo().getUnder().getRowId(),
              move.getPositionTo().getAfter().getRowId(),
              move.getPositionTo().getBefore().getRowId());
    }

    @Override
    public UpdatableForestSource.Update visit(@NotNull DomainUpdate.Remove remove) {
      return new UpdatableForestSource.Update.Remove(LongArray.create(remove.getRow().getRowId()));
    }
  }


  /**
   * Accumulates old-to-new row ids reported by the skeleton across all effects that share this
   * object.
   */
  private static class UndoRedoContext {
    private final LongLongHppcOpenHashMap myReplacements = new LongLongHppcOpenHashMap();

    public UndoRedoContext() {
    }

    public void addRowIdReplacements(LongLongMap replacements) {
      if (replacements == null || replacements.isEmpty())
        return;
      for (LongLongIterator it : replacements) {
        // put returns the previous target for the key, with 0 meaning no entry. Example: A→B was
        // recorded and a later result maps A→C, so B→C is added too and ids already rewritten to B
        // still lead to C.
        long oldId = myReplacements.put(it.left(), it.right());
        if (oldId != 0)
          myReplacements.put(oldId, it.right());
      }
    }

    public UpdatableForestSource.Update replaceRowIds(UpdatableForestSource.Update update) {
      // With no replacements recorded, the same update object is returned.
      if (myReplacements.isEmpty())
        return update;
      if (update instanceof UpdatableForestSource.Update.Add) {
        UpdatableForestSource.Update.Add add = (UpdatableForestSource.Update.Add) update;
        return new UpdatableForestSource.Update.Add(add.getFragment(), replace(add.getUnder()),
                replace(add.getAfter()), replace(add.getBefore()));
      } else if (update instanceof UpdatableForestSource.Update.Copy) {
        UpdatableForestSource.Update.Copy copy = (UpdatableForestSource.Update.Copy) update;
        // Only the under, after and before ids are rewritten; the original-rows map is passed on
        // as it is.
        return new UpdatableForestSource.Update.Copy(copy.getFragment(), replace(copy.getUnder()),
                replace(copy.getAfter()), replace(copy.getBefore()), copy.getOriginalRows());
      } else if (update instanceof UpdatableForestSource.Update.Move) {
        UpdatableForestSource.Update.Move move = (UpdatableForestSource.Update.Move) update;
        return new UpdatableForestSource.Update.Move(replace(move.getRowIds()), replace(move.getUnder()),
                replace(move.getAfter()), replace(move.getBefore()));
      } else if (update instanceof UpdatableForestSource.Update.Remove) {
        return new UpdatableForestSource.Update.Remove(replace(((UpdatableForestSource.Update.Remove) update).getRowIds()));
      } else {
        assert false : update;
        return update;
      }
    }

    private LongList replace(LongList rowIds) {
      LongArray result = new LongArray(rowIds.size());
      for (LongIterator it : rowIds) {
        result.add(replace(it.value()));
      }
      return result;
    }

    private long replace(long rowId) {
      // Follows the chain until an id has no entry. lget returns the value found by the preceding
      // containsKey, so A→B plus B→C turns A into C.
      while (myReplacements.containsKey(rowId)) {
        rowId = myReplacements.lget();
      }
      return rowId;
    }
  }


  /**
   * Holds the forward effect and the inverse for one skeleton update. Both run through the effect
   * context as runnables that lock this object, so an inverse never overlaps a forward apply.
   */
  private static class UndoRedo {

    private final UpdateEffect myEffect;
    private final UpdateEffect myInverse;

    private final UpdatableForestSource mySkeleton;
    private final UpdatableForestSource.Update myUfsUpdate;
    private final UndoRedoContext myContext;
    /**
     * Only the first forward apply that yields replacements passes them on to the update context;
     * the field is cleared afterwards.
     */
    private GeneratorDriver.UpdateContext myUpdateContext;

    private UpdatableForestSource.Update myUfsInverse;

    public UndoRedo(UpdatableForestSource skeleton, UpdatableForestSource.Update ufsUpdate, UndoRedoContext context,
                    GeneratorDriver.UpdateContext updateContext)
    {
      mySkeleton = skeleton;
      myUfsUpdate = ufsUpdate;
      myContext = context;
      myUpdateContext = updateContext;
      myEffect = new UpdateEffect() {
        @Override
        public void apply(StructureGenerator.EffectContext context) {
          context.effect(null, new StructureRunnable() {
            @Override
            public void run() throws StructureException {
              synchronized (UndoRedo.this) {
                UpdatableForestSource.Update update = myContext.replaceRowIds(myUfsUpdate);
                // The inverse is built before applying, because the inverses of Move and Remove
                // read the row's current place and subtree from the latest skeleton forest.
                myUfsInverse = getInverse(update);
                UpdatableForestSource.UpdateResult result = mySkeleton.apply(update, Collections.emptyMap());
                // A failed apply throws here, so the replacements of a failed update are never
                // recorded.
                checkSuccess(result);
                LongLongMap replacements = UpdateResultImpl.getRowIdReplacements(result);
                myContext.addRowIdReplacements(replacements);
                if (myUpdateContext != null && replacements != null && !replacements.isEmpty()) {
                  myUpdateContext.addRowIdReplacements(replacements);
                  myUpdateContext = null;
                }
              }
            }
          });
        }
      };
      myInverse = new UpdateEffect() {
        @Override
        public void apply(StructureGenerator.EffectContext context) {

          context.effect(null, new StructureRunnable() {
            @Override
            public void run() throws StructureException {
              synchronized (UndoRedo.this) {
                assert myUfsInverse != null;
                // Ids are mapped through the replacements so that the undo targets the ids the
                // skeleton uses now, including those created by the forward apply.
                UpdatableForestSource.Update update = myContext.replaceRowIds(myUfsInverse);
                UpdatableForestSource.UpdateResult result = mySkeleton.apply(update, Collections.emptyMap());
                checkSuccess(result);
                myContext.addRowIdReplacements(UpdateResultImpl.getRowIdReplacements(result));
              }
            }
          });
        }
      };
    }

    public UpdateEffect getEffect() {
      return myEffect;
    }

    public UpdateEffect getInverse() {
      return myInverse;
    }

    private UpdatableForestSource.Update getInverse(UpdatableForestSource.Update update) {
      if (update instanceof UpdatableForestSource.Update.Add) {
        // Adding or copying is undone by removing the fragment's roots. Their ids are mapped
        // through the recorded replacements when the inverse runs.
        return new UpdatableForestSource.Update.Remove(((UpdatableForestSource.Update.Add) update).getFragment().getForest().getRoots());
      } else if (update instanceof UpdatableForestSource.Update.Copy) {
        return new UpdatableForestSource.Update.Remove(((UpdatableForestSource.Update.Copy) update).getFragment().getForest().getRoots());
      } else if (update instanceof UpdatableForestSource.Update.Move) {
        UpdatableForestSource.Update.Move move = (UpdatableForestSource.Update.Move) update;
        assert move.getRowIds().size() == 1 : move.getRowIds();
        long rowId = move.getRowIds().get(0);
        Forest forest = mySkeleton.getLatest().getForest();
        long[] pos = getForestPosition(rowId, forest);
        // Moves the row back to the parent and neighbours it had before the forward apply.
        return new UpdatableForestSource.Update.Move(move.getRowIds(), pos[0], pos[1], pos[2]);
      } else if (update instanceof UpdatableForestSource.Update.Remove) {
        UpdatableForestSource.Update.Remove remove = (UpdatableForestSource.Update.Remove) update;
        assert remove.getRowIds().size() == 1 : remove.getRowIds();
        long rowId = remove.getRowIds().get(0);
        Forest forest = mySkeleton.getLatest().getForest();
        long[] pos = getForestPosition(rowId, forest);
        Forest subtree = forest.subtree(rowId);
        RowManager rm = ComponentAccessor.getOSGiComponentInstanceOfType(RowManager.class);
        // A removal is undone by adding back the row's whole subtree at its former parent and
        // neighbours, wrapped with the row manager so its rows can be resolved.
        return new UpdatableForestSource.Update.Add(new ManagerBackedItemForest(subtree, rm), pos[0], pos[1], pos[2]);
      } else {
        assert false : update;
        return null;
      }
    }

    private long[] getForestPosition(long rowId, Forest forest) {
      assert forest.containsRow(rowId) : rowId;
      long under;
      long after;
      long before;
      under = forest.getParent(rowId);
      LongList siblings = forest.getChildren(under);
      int index = siblings.indexOf(rowId);
      // Example: with siblings [5, 7, 9], row 7 gives after 5 and before 9. Row 5 gives after 0
      // and before 7, and row 9 gives after 7 and before 0.
      after = index > 0 ? siblings.get(index - 1) : 0;
      before = index < siblings.size() - 1 ? siblings.get(index + 1) : 0;
      return new long[] {under, after, before};
    }

    private void checkSuccess(UpdatableForestSource.UpdateResult result) throws StructureException {
      // A StructureException from the skeleton is rethrown as is; any other cause is wrapped as an
      // internal error for the reported row.
      if (result instanceof UpdatableForestSource.UpdateResult.Errors) {
        UpdatableForestSource.UpdateResult.Errors errors = (UpdatableForestSource.UpdateResult.Errors) result;
        Throwable t = errors.getThrowable();
        if (t instanceof StructureException)
          throw (StructureException) t;
        throw StructureError.INTERNAL_ERROR.forRow(errors.getRowId()).causedBy(t).withMessage(errors.getMessage());
      }
    }
  }

  /**
   * Chooses the message key for the option text. Copies share the add key, and adds flagged as
   * adopt get their own key.
   */
  private final class GetOptionKey implements DomainUpdate.Visitor<String> {
    @Override
    public String visit(@NotNull DomainUpdate.Add add) {
      return add.isAdopt() ? "s.ext.gen.skeleton.option.adopt" : "s.ext.gen.skeleton.option.add";
    }

    @Override
    public String visit(@NotNull DomainUpdate.Copy copy) {
      return "s.ext.gen.skeleton.option.add";
    }

    @Override
    public String visit(@NotNull DomainUpdate.Move move) {
      return "s.ext.gen.skeleton.option.move";
    }

    @Override
    public String visit(@NotNull DomainUpdate.Remove remove) {
      return "s.ext.gen.skeleton.option.remove";
    }
  }
}
