/*
 * Models manual edits to a generated forest as adjustments. An Add inserts a fragment of items,
 * and a Move relocates an existing row with its subtree. Each is anchored by a parent, a previous
 * sibling and a next sibling given as RowIdentity values. Applying one resolves those anchors
 * against the item forest from an ApplyContext and changes the ArrayForest in place. It then
 * stores the resolved row ids as transient data, or stores a replacement adjustment when an
 * identity was updated. When a user adds, moves or removes rows, the action methods run a chain of
 * handlers over a copy of that transient data. They return AdjustmentChange or AdjustmentOption
 * streams, and the first handler with a non-null answer wins.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.action.DomainAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.util.StructureUtil.nnv;
import static com.almworks.jira.structure.forest.gfs.manual.RowIdentity.create;
import static com.almworks.jira.structure.forest.gfs.manual.RowIdentity.isFound;

/**
 * A manual change applied to a forest.
 * <p>
 * Positioned adjustments define where a row should be added/moved to. This position
 * is expressed using a {@link RowIdentity} - {@code under}, {@code after} and {@code before}.
 */
public abstract class Adjustment {
  /**
   * Item identity of the folder that collects added fragments whose parent cannot be resolved.
   * Removing a row with this item drops every Add whose resolved parent was not found.
   */
  public static ItemIdentity ORPHANED = CoreIdentities.i18nFolder("s.gfs.adjustment.orphaned");
  private static final Logger logger = LoggerFactory.getLogger(Adjustment.class);

  /**
   * Identifier of the adjustment, read and written under the instance lock. copyId carries it over
   * to replacement adjustments so a replacement keeps the same id.
   */
  private int myId;

  /**
   * The private constructor limits subclasses to the classes nested in this one.
   */
  private Adjustment() {
  }

  public synchronized void setId(int id) {
    myId = id;
  }

  public synchronized int getId() {
    return myId;
  }

  /**
   * Resolves this adjustment against the context's item forest and edits input in place. The
   * outcome is reported back through the context as transient data, a replacement or a deletion.
   */
  public abstract void apply(@NotNull ArrayForest input, @NotNull ApplyContext context);

  /**
   * Rows this adjustment produced in the last application, derived from the transient data held by
   * the context.
   */
  @NotNull
  public abstract LongSet getAdjustedRows(@NotNull ApplyContext context);

  /**
   * Each action method answers with a stream of changes, an empty stream meaning this adjustment
   * is unaffected. Primary move alone returns options rather than changes.
   */
  @NotNull
  public abstract Stream<AdjustmentChange> primaryAdd(@NotNull DomainAction.Add action, @NotNull ActionContext context);
  @NotNull
  public abstract Stream<AdjustmentChange> secondaryAdd(@NotNull DomainAction.Add action, @NotNull ActionContext context);

  @NotNull
  public abstract Stream<AdjustmentOption> primaryMove(@NotNull DomainAction.Move action, @NotNull ActionContext context);
  @NotNull
  public abstract Stream<AdjustmentChange> secondaryMove(@NotNull DomainAction.Move action, @NotNull ActionContext context);

  @NotNull
  public abstract Stream<AdjustmentChange> removeRow(@NotNull DomainAction.Remove action, @NotNull ActionContext context);

  /**
   * Ranks how closely this adjustment depends on the given rows, so higher values mean a stronger
   * tie.
   */
  public abstract int getDependencyStrength(@NotNull LongSet rows, @NotNull ActionContext context);

  /**
   * Rows of the given forest that this adjustment touches.
   */
  @NotNull
  public abstract LongSet getAffectedRows(@NotNull Forest forest, @NotNull ActionContext context);

  /**
   * Gives adjustment this adjustment's id and returns it, so a replacement built from this one
   * keeps the same identity.
   */
  @NotNull
  protected <A extends Adjustment> A copyId(@NotNull A adjustment) {
    adjustment.setId(getId());
    return adjustment;
  }

  /**
   * Only valid on a Positioned adjustment. With assertions off, any other type fails on the cast
   * below.
   */
  void logPositionFail() {
    assert (this instanceof Positioned);
    Positioned<?> adj = (Positioned<?>) this;
    logger.debug("Unable to apply adjustment: id={}, under={}, after={}, before={}",
      adj.getId(), adj.myUnder, adj.myAfter, adj.myBefore);
  }

  /**
   * Base for adjustments placed by parent, previous and next sibling. T is the transient record
   * holding the row ids these anchors resolved to.
   */
  private static abstract class Positioned<T extends TransientPosition> extends Adjustment {
    /**
     * Row identity of the new parent
     */
    @NotNull
    protected final RowIdentity myUnder;
    /**
     * Row identity of the previous sibling.
     */
    @NotNull
    protected final RowIdentity myAfter;
    /**
     * Row identity of the next sibling.
     */
    @NotNull
    protected final RowIdentity myBefore;

    /**
     * Identities updated during the last resolvePosition call, where null means the original
     * identity still stands. apply uses them to decide between storing transient data and
     * replacing the adjustment.
     */
    @Nullable protected RowIdentity myNewUnder;
    @Nullable protected RowIdentity myNewAfter;
    @Nullable protected RowIdentity myNewBefore;

    public Positioned(@NotNull RowIdentity under, @NotNull RowIdentity after, @NotNull RowIdentity before) {
      myUnder = under;
      myAfter = after;
      myBefore = before;
    }

    @NotNull
    public RowIdentity getUnder() {
      return myUnder;
    }

    @NotNull
    public RowIdentity getAfter() {
      return myAfter;
    }

    @NotNull
    public RowIdentity getBefore() {
      return myBefore;
    }

    /**
     * Resolves the parent first, returning NOT_FOUND when it fails, and only then works out the
     * sibling to insert after. tp is updated in place with the resolved ids, so callers pass a
     * copy obtained through nn.
     */
    @NotNull
    protected Position resolvePosition(@NotNull ItemForest itemForest, @Nullable Expectations expectations,
      @NotNull TransientPosition tp)
    {
      // Cleared first so updates left from an earlier resolution are not taken for new ones.
      myNewBefore = null;
      myNewAfter = null;
      myNewUnder = null;
      tp.underId = myUnder.resolve(itemForest, tp.underId);
      myNewUnder = myUnder.getUpdated();
      if (!isFound(tp.underId))
        return Position.NOT_FOUND;
      long afterId = findAfter(itemForest, expectations, tp);
      return new Position(tp.underId, afterId);
    }

    /**
     * Returns the child of tp.underId to insert after, where 0 means insert first. The after
     * anchor wins if usable, otherwise the row preceding the before anchor, otherwise the last
     * child. Example with children [10, 20, 30]: an unusable after and before=20 give 10,
     * before=10 gives 0, and neither gives 30.
     */
    private long findAfter(@NotNull ItemForest forest, @Nullable Expectations expectations, @NotNull TransientPosition tp)
    {
      LongArray children = forest.getForest().getChildren(tp.underId);
      // With no children there is nothing to anchor to. tp.afterId and tp.beforeId keep their
      // earlier values and myNewAfter and myNewBefore stay null.
      if (children.isEmpty()) {
        // no siblings, other fields are not resolved
        return 0;
      }
      tp.afterId = myAfter.resolve(forest, tp.afterId);
      myNewAfter = myAfter.getUpdated();
      if (isFound(tp.afterId)) {
        // An after id of 0 means the start of the list, so index -1 lets adjustForExpectation
        // begin its scan at the first child.
        int afterIndex = (tp.afterId == 0) ? -1 : children.indexOf(tp.afterId);
        if (tp.afterId == 0 || afterIndex >= 0) {
          long newAfterId = adjustForExpectation(children, tp.afterId, afterIndex, forest, expectations, true);
          if (newAfterId != tp.afterId) {
            myNewAfter = create(newAfterId, forest);
            tp.afterId = newAfterId;
          }
        } else {
          // An after row that is not among the parent's children cannot be used, so it is marked
          // with -1.
          tp.afterId = -1;
        }
      }

      tp.beforeId = myBefore.resolve(forest, tp.beforeId);
      myNewBefore = myBefore.getUpdated();
      if (isFound(tp.beforeId)) {
        // A before id of 0 means the end of the list, so index size() lets adjustForExpectation
        // begin its scan at the last child.
        int beforeIndex = (tp.beforeId == 0) ? children.size() : children.indexOf(tp.beforeId);
        if (beforeIndex >= 0) {
          long newBeforeId = adjustForExpectation(children, tp.beforeId, beforeIndex, forest, expectations, false);
          if (newBeforeId != tp.beforeId) {
            myNewBefore = create(newBeforeId, forest);
            tp.beforeId = newBeforeId;
          }
        } else {
          tp.beforeId = -1;
        }
      }

      if (isFound(tp.afterId)) {
        return tp.afterId;
      }
      // A before of 0 is skipped here because it means the end, which the last-child fallback
      // below already gives.
      if (isFound(tp.beforeId) && tp.beforeId != 0) {
        int index = children.indexOf(tp.beforeId);
        if (index == 0) return 0;
        if (index > 0) return children.get(index - 1);
      }
      return children.getLast(0);
    }

    /**
     * Moves the anchor past neighbouring children whose items match the roots of the expected
     * forest. It scans toward later siblings for the after anchor (above) and toward earlier
     * siblings for the before anchor. Example with children [A, X, B], after=A at index 0 and
     * expected-above items {X}: X matches, so the result is X, and B stops the scan. With before=B
     * at index 2 and expected-below {X}, the result is also X.
     */
    private long adjustForExpectation(LongList children, long anchorId, int index, @NotNull ItemForest forest,
      @Nullable Expectations expectations, boolean above)
    {
      ItemForest expected = expectations == null ? null : above ? expectations.getExpectedAbove() : expectations.getExpectedBelow();
      // With no expectation in the needed direction, the anchor is returned unchanged.
      if (expected == null) return anchorId;
      ItemIdentitySet items = new ItemIdentitySet();
      for (LongIterator it : expected.getForest().getRoots()) {
        StructureRow row = expected.getRow(it.value());
        items.add(row.getItemId());
      }
      int step = above ? 1 : -1;
      // The scan stops at the first child whose item is not expected, or at either end of the
      // list.
      for (index += step; index >= 0 && index < children.size(); index += step) {
        long rowId = children.get(index);
        StructureRow row = forest.getRow(rowId);
        if (!items.contains(row.getItemId())) break;
        anchorId = rowId;
      }
      return anchorId;
    }

    @NotNull
    @Override
    public Stream<AdjustmentChange> secondaryAdd(@NotNull DomainAction.Add add, @NotNull ActionContext context) {
      // The default is an empty stream, so an add that does not touch this adjustment's anchors
      // yields no change.
      return handlerChain(add, context, Stream.empty(), this::adjustAfterBeforeForAddedRows);
    }

    /**
     * An add placed under the same parent, directly after this adjustment's after anchor, yields
     * an expect-above change built from the added roots. An add directly before the before anchor
     * yields an expect-below change. The after case is checked first. Null lets the handler chain
     * fall through.
     */
    public Stream<AdjustmentChange> adjustAfterBeforeForAddedRows(@NotNull DomainAction.Add add,
      @NotNull ActionContext context, @NotNull TransientPosition tp)
    {
      StructurePosition pos = add.getPositionTo();
      if (pos.getUnder().getRowId() == tp.underId) {
        if (pos.getAfter().getRowId() == tp.afterId) {
          ItemForest roots = getRoots(add.getFragment());
          return Stream.of(AdjustmentChange.expectAbove(this, tp, roots));
        } else if (pos.getBefore().getRowId() == tp.beforeId) {
          ItemForest roots = getRoots(add.getFragment());
          return Stream.of(AdjustmentChange.expectBelow(this, tp, roots));
        }
      }
      return null;
    }

    /**
     * Builds a forest that holds only the items of the fragment's roots, in root order, for
     * matching in adjustForExpectation.
     */
    @NotNull
    private ItemForest getRoots(@NotNull ItemForest fragment) {
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      for (LongIterator it : fragment.getForest().getRoots()) {
        builder.nextRow(fragment.getRow(it.value()).getItemId());
      }
      return builder.build();
    }

    @Override
    public int getDependencyStrength(@NotNull LongSet rows, @NotNull ActionContext context) {
      // nn gives a copy or a fresh default when the context holds no transient data.
      T tp = nn(context.getTransientData());
      return getDependencyStrength(rows, tp.underId, tp.afterId, tp.beforeId);
    }

    /**
     * Starts at the number of ids and subtracts one for each leading id before the first one that
     * is found and contained in rows. Example for (under, after, before): rows containing under
     * gives 3, containing only after gives 2, containing only before gives 1, and containing none
     * gives 0.
     */
    private static int getDependencyStrength(@NotNull LongSet rows, long... rowIds) {
      int strength = rowIds.length;
      for (final long rowId : rowIds) {
        if (isFound(rowId) && rows.contains(rowId))
          break;
        strength--;
      }
      return strength;
    }

    /**
     * Returns a copy of td, or a new default record when td is null, so handlers can mutate the
     * result without touching the stored data.
     */
    @NotNull
    protected abstract T nn(@Nullable T td);

    @Contract("_, _, !null, _ -> !null")
    @SafeVarargs
    protected final <R, D extends DomainAction> R handlerChain(@NotNull D action, @NotNull ActionContext context,
      @Nullable R def, @NotNull ActionHandler<R, ? super D, ? super T>... handlers)
    {
      // The stored transient data is cast to T unchecked, and every handler receives the same
      // copy.
      T ta = nn((T) context.getTransientData());
      for (ActionHandler<R, ? super D, ? super T> handler : handlers) {
        // Handlers run in the order given. A null result means "not handled", and the first
        // non-null result is returned.
        R result = handler.handle(action, context, ta);
        if (result != null)
          return result;
      }
      return def;
    }

    /**
     * sync move positions behavior with {@link #adjustAfterBeforeForSecondaryMove(DomainAction.Move, ActionContext, TransientPosition)}
     */
    protected Stream<AdjustmentOption> adjustAfterBeforeForPrimaryMove(@NotNull DomainAction.Move move,
      @NotNull ActionContext context, @NotNull T td)
    {
      // -1 on either side means that side stays as it is in replaceAfterBefore.
      long rowId = move.getRow().getRowId();
      long newAfterId = -1;
      long newBeforeId = -1;
      // If the moved row was this adjustment's after anchor, the new anchor is the row that
      // preceded it at its old place. If it was the before anchor, the new anchor is the row that
      // followed it.
      if (rowId == td.afterId) {
        newAfterId = move.getAdjustedFrom().getAfter().getRowId();
      } else if (rowId == td.beforeId) {
        newBeforeId = move.getAdjustedFrom().getBefore().getRowId();
      }
      // A row dropped right before this adjustment's first root becomes the new after anchor,
      // overriding the previous choice.
      if (move.getPositionTo().getBefore().getRowId() == getFirstRootId(td))
        newAfterId = rowId;
      // Neither anchor changed, so null lets the chain try later handlers.
      if (!isFound(newAfterId) && !isFound(newBeforeId))
        return null;
      return AdjustmentOption.secondary(replaceAfterBefore(newAfterId, newBeforeId, context.getCurrentForest(), td));
    }

    /**
     * sync remove positions behavior with {@link #adjustAfterBeforeForSecondaryMove(DomainAction.Move, ActionContext, TransientPosition)}
     */
    protected Stream<AdjustmentChange> adjustAfterBeforeForRemovedRow(@NotNull DomainAction action,
      @NotNull ActionContext context, @NotNull T td)
    {
      // Only removes and moves take a row out of its old place; other actions fall through.
      if (!(action instanceof DomainAction.Remove) && !(action instanceof DomainAction.Move))
        return null;
      return rowMovedOut(action.getRow().getRowId(), action.getAdjustedFrom(), td, context.getCurrentForest());
    }

    /**
     * sync move positions behavior with {@link #adjustAfterBeforeForPrimaryMove(DomainAction.Move, ActionContext, TransientPosition)}
     */
    protected Stream<AdjustmentChange> adjustAfterBeforeForSecondaryMove(@NotNull DomainAction.Move action,
      @NotNull ActionContext context, @NotNull T td)
    {
      // A moved row can both leave one anchor and land next to this adjustment, so both effects
      // are emitted.
      return Stream.concat(
        rowMovedOut(action.getRow().getRowId(), action.getAdjustedFrom(), td, context.getCurrentForest()),
        rowMovedIn(action.getRow(), action.getPositionTo(), td));
    }

    /**
     * When the departing row was the after anchor, its old previous sibling takes over. When it
     * was the before anchor, its old next sibling takes over. The side passed as -1 keeps its
     * current anchor.
     */
    private Stream<AdjustmentChange> rowMovedOut(long rowId, StructurePosition from, T tp, ItemForest forest) {
      if (rowId == tp.afterId) {
        return Stream.of(replaceAfterBefore(from.getAfter().getRowId(), -1, forest, tp));
      } else if (rowId == tp.beforeId) {
        return Stream.of(replaceAfterBefore(-1, from.getBefore().getRowId(), forest, tp));
      }
      return Stream.empty();
    }

    protected abstract AdjustmentChange replaceAfterBefore(long newAfterId, long newBeforeId, @NotNull ItemForest forest, @NotNull T td);

    /**
     * A row placed directly before the first root is recorded as expected above. A row placed
     * directly after the last root is recorded as expected below. A later apply then shifts the
     * anchor past it instead of leaving it between.
     */
    private Stream<AdjustmentChange> rowMovedIn(StructureRow row, StructurePosition to, T td) {
      if (to.getBefore().getRowId() == getFirstRootId(td)) {
        return Stream.of(AdjustmentChange.expectAbove(this, td, ImmutableItemForest.of(row)));
      } else if (to.getAfter().getRowId() == getLastRootId(td)) {
        return Stream.of(AdjustmentChange.expectBelow(this, td, ImmutableItemForest.of(row)));
      }
      return Stream.empty();
    }

    /**
     * Row ids of the first and last top-level rows this adjustment produced, used to detect rows
     * placed right next to them.
     */
    protected abstract long getFirstRootId(T td);
    protected abstract long getLastRootId(T td);

    /**
     * A step of a handler chain. Returning null passes the action to the next handler.
     */
    protected interface ActionHandler<R, D extends DomainAction, T extends TransientPosition> {
      R handle(@NotNull D action, @NotNull ActionContext context, @NotNull T td);
    }
  }

  /**
   * Row ids that the anchors resolved to in the last application. -1 marks an id that is unknown
   * or unusable. Handlers change fields in place on copies, and the setters return this for
   * chaining.
   */
  public static class TransientPosition {
    long underId;
    long afterId;
    long beforeId;

    public TransientPosition(long underId, long afterId, long beforeId) {
      this.underId = underId;
      this.afterId = afterId;
      this.beforeId = beforeId;
    }

    public TransientPosition setUnderId(long underId) {
      this.underId = underId;
      return this;
    }

    public TransientPosition setAfterId(long afterId) {
      this.afterId = afterId;
      return this;
    }

    public TransientPosition setBeforeId(long beforeId) {
      this.beforeId = beforeId;
      return this;
    }
  }

  /**
   * Adds the subtree from {@link #getFragment()} to the position defined by
   * {@code under, after, before}
   */
  public static final class Add extends Positioned<TransientAdd> {
    /**
     * Items and shape of the inserted rows. Row i of this forest corresponds to entry i of
     * TransientAdd.rowIds.
     */
    @NotNull
    private final ItemForest myFragment;

    public Add(@NotNull ItemForest fragment, @NotNull RowIdentity under, @NotNull RowIdentity after, @NotNull RowIdentity before) {
      super(under, after, before);
      myFragment = ImmutableItemForest.copy(fragment);
    }

    @NotNull
    public ItemForest getFragment() {
      return myFragment;
    }

    @NotNull
    @Override
    protected TransientAdd nn(@Nullable TransientAdd ta) {
      // Copying keeps the record stored in the context unchanged until it is put back explicitly.
      return ta == null ? new TransientAdd() : ta.copy();
    }

    @Override
    public void apply(@NotNull ArrayForest input, @NotNull ApplyContext context) {
      // The cast takes whatever transient data the context holds, and nn turns null into a fresh
      // default record.
      TransientAdd ta = nn((TransientAdd) context.getTransientData());
      Position pos = resolvePosition(context.getItemForest(), context.getExpectations(), ta);
      // On success the new rows are inserted under the resolved parent after the resolved sibling.
      // Transient data is stored unless any identity was updated, in which case a replacement
      // carrying the updated identities and the same id is stored instead.
      if (isFound(pos.under)) {
        input.addForest(pos.under, pos.after, createRows(context, ta));
        if (myNewUnder == null && myNewAfter == null && myNewBefore == null)
          context.putTransientData(ta);
        else
          context.replaceAdjustment(copyId(new Add(myFragment, nnv(myNewUnder, myUnder), nnv(myNewAfter, myAfter),
            nnv(myNewBefore, myBefore))), ta);
      } else {
        // When the parent cannot be resolved, the fragment goes to the end of the orphaned folder.
        // ta.underId keeps the unresolved value that removeIfOrphanedRowRemoved checks.
        logPositionFail();
        long orphanedId = context.findOrCreateOrphanedFolder();
        long afterId = input.getLastChild(orphanedId);
        input.addForest(orphanedId, afterId, createRows(context, ta));
        context.putTransientData(ta);
      }
    }

    /**
     * Creates one row per fragment row, in fragment order, and keeps the fragment's depths. It
     * records the new ids in ta.rowIds, so index i of rowIds matches row i of the fragment, which
     * the index-based handlers below rely on.
     */
    @NotNull
    private ArrayForest createRows(@NotNull ApplyContext context, @NotNull TransientAdd ta) {
      Forest forest = myFragment.getForest();
      LongArray rows = new LongArray(forest.size());
      for (LongIterator it : forest.getRows()) {
        StructureRow row = myFragment.getRow(it.value());
        rows.add(context.createRow(row.getItemId(), row.getSemantics()));
      }
      ta.rowIds = rows;
      return new ArrayForest(rows, forest.getDepths());
    }

    @NotNull
    @Override
    public Stream<AdjustmentChange> primaryAdd(@NotNull DomainAction.Add action, @NotNull ActionContext context) {
      // Adds that land inside this fragment are absorbed into it.
      return handlerChain(action, context, Stream.empty(), this::adoptIfAddedInside);
    }

    /**
     * getFragmentPosition returns null unless the target lies inside this fragment. Passing no row
     * ids makes adoptAt reset rowIds whenever the added fragment has rows.
     */
    private Stream<AdjustmentChange> adoptIfAddedInside(@NotNull DomainAction.Add action, @NotNull ActionContext context,
      @NotNull TransientAdd ta)
    {
      Position pos = getFragmentPosition(action.getPositionTo(), context, ta);
      if (pos != null) {
        return Stream.of(adoptAt(action.getFragment(), LongList.EMPTY, pos, ta));
      }
      return null;
    }

    @NotNull
    @Override
    public Stream<AdjustmentOption> primaryMove(@NotNull DomainAction.Move move, @NotNull ActionContext context) {
      // Handlers are tried in this order: moving the sole root moves the whole Add, then moves
      // within, into or out of the fragment, then anchor updates.
      return handlerChain(move, context, Stream.empty(),
        this::removeIfWholeFragmentIsAdopted,
        this::moveAdoptOrDisownFragment,
        this::adjustAfterBeforeForPrimaryMove);
    }

    private Stream<AdjustmentOption> removeIfWholeFragmentIsAdopted(@NotNull DomainAction.Move move,
      @NotNull ActionContext context, @NotNull TransientAdd ta)
    {
      // Moving the single root carries the whole fragment. The result offers a disown option built
      // from the fragment and a copy of its row ids, with removal of this adjustment, plus one
      // change that re-targets this Add to the destination.
      if (isSingleRoot(move.getRow().getRowId(), ta)) {
        return AdjustmentOption.disown(new AdjustmentOption.DisownedFragment(myFragment, LongArray.copy(ta.rowIds)),
          AdjustmentChange.remove(this, ta), Collections.singletonList(
            moveTo(move.getPositionTo(), context.getCurrentForest(), ta)));
      }
      return null;
    }

    private Stream<AdjustmentOption> moveAdoptOrDisownFragment(@NotNull DomainAction.Move move,
      @NotNull ActionContext context, @NotNull TransientAdd ta)
    {
      // pos is the destination expressed inside the fragment, or null when the destination is
      // outside it. index is the moved row's place in the fragment, or -1.
      Position pos = getFragmentPosition(move.getPositionTo(), context, ta);
      int index = ta.rowIds.indexOf(move.getRow().getRowId());
      if (pos != null) {
        // Both ends lie in the fragment, so the subtree is rearranged within the fragment.
        if (index >= 0) { // internal move
          long newAfterId = ta.afterId;
          RowIdentity newAfter = null;
          // When the first fragment row is moved to the fragment's top level at the very start, or
          // with after equal to the fragment's first row, the Add's own after anchor is taken from
          // the move's destination.
          if (index == 0 && pos.under == 0 && (pos.after == 0 || pos.after == myFragment.getForest().getRow(0))) {
            newAfterId = move.getPositionTo().getAfter().getRowId();
            newAfter = create(newAfterId, context.getCurrentForest());
          }
          return AdjustmentOption.primary(moveSubtreeAtIndex(index, pos, ta, newAfter, newAfterId));
        } else if (context.isAddedRow(move.getRow())) { // move of fake row
          // A row added by another adjustment moved into this fragment is offered for adoption.
          // The callback receives the other fragment and its row ids.
          return AdjustmentOption.adopt((add) -> adoptAt(add.fragment, add.rowIds, pos, ta));
        }
      } else if (index >= 0) { // move from inside to outside
        assert (context.isAddedRow(move.getRow()));

        // A fragment row moved outside is split off. Its rows run from index up to index plus the
        // subtree size. The offered changes cut them from this fragment and add them as a new Add
        // at the destination.
        AdjustmentOption.DisownedFragment disowned = getSubtreeAtIndex(index, ta);
        int endIndex = index + disowned.fragment.getForest().size();
        return AdjustmentOption.disown(disowned, removeSubtreeAtIndex(index, endIndex, ta),
          Arrays.asList(removeSubtreeAtIndex(index, endIndex, ta), addAt(disowned, move.getPositionTo(), context.getCurrentForest())));
      }
      return null;
    }

    @NotNull
    @Override
    public Stream<AdjustmentChange> secondaryMove(@NotNull DomainAction.Move move, @NotNull ActionContext context) {
      // A move handled as secondary may take a fragment row away; otherwise only the anchors may
      // need updating.
      return handlerChain(move, context, Stream.empty(),
        this::removeOrDisownSubtree,
        this::adjustAfterBeforeForSecondaryMove);
    }

    @Override
    protected long getFirstRootId(TransientAdd td) {
      // rowIds must be non-empty here.
      return td.rowIds.get(0);
    }

    @Override
    protected long getLastRootId(TransientAdd td) {
      return td.rowIds.get(getLastRootIndex());
    }

    /**
     * Scans backward for the last depth-0 row. Example: depths [0, 1, 0, 1, 1] give 2. An empty
     * fragment trips the assertion and otherwise gives 0.
     */
    private int getLastRootIndex() {
      for (int i = myFragment.getForest().size() - 1; i >= 0; --i)
        if (myFragment.getForest().getDepth(i) == 0)
          return i;
      assert (false) : myFragment.getForest();
      return 0;
    }

    @NotNull
    @Override
    public Stream<AdjustmentChange> removeRow(@NotNull DomainAction.Remove remove, @NotNull ActionContext context) {
      // Handlers are tried in this order: removing a fragment row, removing the orphaned folder,
      // removing an ancestor of the parent, then anchor updates.
      return handlerChain(remove, context, Stream.empty(),
        this::removeOrDisownSubtree,
        this::removeIfOrphanedRowRemoved,
        this::removeIfStaticAncestorRemoved,
        this::adjustAfterBeforeForRemovedRow);
    }

    /**
     * Removing or moving away the single root drops the whole Add. Removing any other fragment row
     * cuts its subtree. Example: depths [0, 1, 1, 0] and a removed row at index 1 give the range
     * from 1 to the subtree end, 2.
     */
    private Stream<AdjustmentChange> removeOrDisownSubtree(@NotNull DomainAction action, @NotNull ActionContext context,
      @NotNull TransientAdd ta)
    {
      if (action instanceof DomainAction.Remove || action instanceof DomainAction.Move) {
        long rowId = action.getRow().getRowId();
        if (isSingleRoot(rowId, ta)) {
          return Stream.of(AdjustmentChange.remove(this, ta));
        }
        int index = ta.rowIds.indexOf(rowId);
        if (index >= 0) {
          int endIndex = myFragment.getForest().getSubtreeEnd(index);
          return Stream.of(removeSubtreeAtIndex(index, endIndex, ta));
        }
      }
      return null;
    }

    /**
     * Applies only to an Add that was placed in the orphaned folder, which is the case when its
     * parent was not found.
     */
    private Stream<AdjustmentChange> removeIfOrphanedRowRemoved(@NotNull DomainAction.Remove remove, @NotNull ActionContext context,
      @NotNull TransientAdd ta)
    {
      if (ORPHANED.equals(remove.getRow().getItemId()) && !isFound(ta.underId)) {
        return Stream.of(AdjustmentChange.remove(this, ta));
      }
      return null;
    }

    /**
     * The Add is dropped when the removed row is static or added and lies on the path of the
     * resolved parent. Otherwise the chain continues.
     */
    private Stream<AdjustmentChange> removeIfStaticAncestorRemoved(@NotNull DomainAction.Remove remove, @NotNull ActionContext context,
      @NotNull TransientAdd ta)
    {
      StructureRow row = remove.getRow();
      if (!context.isStaticRow(row) && !context.isAddedRow(row) ||
        !context.getCurrentForest().getForest().getPath(ta.underId).contains(row.getRowId()))
        return null;
      return Stream.of(AdjustmentChange.remove(this, ta));
    }

    private boolean isSingleRoot(long rowId, @NotNull TransientAdd ta) {
      // True only when rowId is the first created row and the fragment has exactly one root.
      return !ta.rowIds.isEmpty() && ta.rowIds.get(0) == rowId && myFragment.getForest().getRoots().size() == 1;
    }

    /**
     * Re-targets this Add to the destination position. The new identities are created from the
     * current forest, and the transient ids are set directly to the destination ids.
     */
    @NotNull
    private AdjustmentChange moveTo(@NotNull StructurePosition position, @NotNull ItemForest forest, @NotNull TransientAdd ta) {
      long underId = position.getUnder().getRowId();
      long afterId = position.getAfter().getRowId();
      long beforeId = position.getBefore().getRowId();
      return AdjustmentChange.replace(this, ta,
        copyId(new Add(myFragment, RowIdentity.create(underId, forest), RowIdentity.create(afterId, forest),
          RowIdentity.create(beforeId, forest))),
        ta.copy().setUnderId(underId).setAfterId(afterId).setBeforeId(beforeId));
    }

    /**
     * Each side that is not found keeps its current identity and transient id, so callers can
     * change one anchor at a time.
     */
    @Override
    protected AdjustmentChange replaceAfterBefore(long newAfterId, long newBeforeId, @NotNull ItemForest forest, @NotNull TransientAdd td)
    {
      return AdjustmentChange.replace(this, td,
        copyId(new Add(myFragment, myUnder, isFound(newAfterId) ? RowIdentity.create(newAfterId, forest) : myAfter,
          isFound(newBeforeId) ? RowIdentity.create(newBeforeId, forest) : myBefore)),
        td.copy().setAfterId(isFound(newAfterId) ? newAfterId : td.afterId).setBeforeId(isFound(newBeforeId) ? newBeforeId : td.beforeId));
    }

    /**
     * Translates a position in the current forest into one inside this fragment, using fragment
     * row ids. A created row maps to the fragment row at the same index, and this Add's parent
     * maps to 0, the fragment's top level. Example: rowIds [501, 502, 503] for fragment rows [f1,
     * f2, f3] with depths [0, 1, 0]; under=501 with after=0 gives (f1, 0). Null means the position
     * is outside the fragment.
     */
    @Nullable
    private Position getFragmentPosition(@NotNull StructurePosition position, @NotNull ActionContext context, @NotNull TransientAdd ta) {
      Forest fragment = myFragment.getForest();
      long under = position.getUnder().getRowId();
      long pUnder;
      int underIndex = ta.rowIds.indexOf(under);
      if (underIndex >= 0) {
        pUnder = fragment.getRow(underIndex);
      } else if (under == ta.underId) {
        pUnder = 0;
      } else {
        return null;
      }
      long pAfter;
      long after = position.getAfter().getRowId();
      // After 0 under a fragment row means the first child. At the top level the before anchor
      // decides instead.
      if (after == 0 && pUnder != 0) {
        pAfter = 0;
      } else {
        int afterIndex = ta.rowIds.indexOf(after);
        if (afterIndex >= 0) {
          pAfter = fragment.getRow(afterIndex);
        } else {
          long before = position.getBefore().getRowId();
          int beforeIndex = ta.rowIds.indexOf(before);
          if (beforeIndex < 0) return null; // before is out of fragment
          if (context.isAddedRow(position.getAfter())) return null; // after is an added row
          // Inserting before the fragment row at beforeIndex means inserting after its preceding
          // sibling in the fragment.
          pAfter = fragment.getPrecedingSiblingForIndex(beforeIndex);
        }
      }
      return new Position(pUnder, pAfter);
    }

    @NotNull
    private AdjustmentChange moveSubtreeAtIndex(int index, @NotNull Position pos, @NotNull TransientAdd ta,
      @Nullable RowIdentity newAfter, long newAfterId)
    {
      // Rearranges a copy of the fragment's forest. rowIds are then moved over the same range, so
      // index alignment with the fragment is preserved.
      ArrayForest forest = myFragment.getForest().copy();
      int endIndex = forest.getSubtreeEnd(index);
      int newIndex;
      try {
        newIndex = forest.moveSubtreeAtIndex(index, pos.under, pos.after, null);
        // A negative result puts the range back at its original index.
        if (newIndex < 0) newIndex = index;
      } catch (StructureException e) {
        throw new StructureRuntimeException(e);
      }
      ItemForest fragment = ImmutableItemForest.rearrangeItemForest(myFragment, forest);
      TransientAdd newTa = ta.copy().moveRange(index, endIndex, newIndex);
      // newAfterId is ta.afterId unless primary move changed the anchor.
      newTa.afterId = newAfterId;
      return AdjustmentChange
        .replace(this, ta, copyId(new Add(fragment, myUnder, nnv(newAfter, myAfter), myBefore)), newTa);
    }

    @NotNull
    private AdjustmentChange removeSubtreeAtIndex(int index, int endIndex, @NotNull TransientAdd ta) {
      // Cuts the subtree from a forest built from the fragment's rows and depths. rowIds lose the
      // same range, so they stay aligned with the fragment.
      ArrayForest forest = new ArrayForest(myFragment.getForest().getRows(), myFragment.getForest().getDepths());
      forest.removeSubtreeAtIndex(index, null);
      ItemForest fragment = ImmutableItemForest.rearrangeItemForest(myFragment, forest);
      Add replacement = copyId(new Add(fragment, myUnder, myAfter, myBefore));
      return AdjustmentChange.replace(this, ta, replacement, ta.copy().removeRange(index, endIndex));
    }

    @NotNull
    private AdjustmentOption.DisownedFragment getSubtreeAtIndex(int index, @NotNull TransientAdd ta) {
      // Gathers the subtree with its rows, plus the slice of created row ids that matches it by
      // index.
      Forest subtree = myFragment.getForest().subtreeAtIndex(index);
      Map<Long, StructureRow> rows = new HashMap<>();
      for (LongIterator it : subtree.getRows()) {
        rows.put(it.value(), myFragment.getRow(it.value()));
      }
      ImmutableItemForest fragment = ImmutableItemForest.of(subtree, rows);
      return new AdjustmentOption.DisownedFragment(fragment, LongArray.copy(ta.rowIds.subList(index, index + subtree.size())));
    }

    @NotNull
    private AdjustmentChange addAt(@NotNull AdjustmentOption.DisownedFragment disowned, @NotNull StructurePosition position,
      @NotNull ItemForest forest)
    {
      long underId = position.getUnder().getRowId();
      long afterId = position.getAfter().getRowId();
      long beforeId = position.getBefore().getRowId();
      // A new adjustment for the split-off rows, so unlike the replacements no id is copied here.
      return AdjustmentChange.add(new Add(disowned.fragment, RowIdentity.create(underId, forest), RowIdentity.create(afterId, forest),
        RowIdentity.create(beforeId, forest)), new TransientAdd(LongArray.copy(disowned.rowIds), underId, afterId, beforeId));
    }

    /**
     * Merges another fragment into this one at pos. Fresh fragment row ids are numbered below the
     * smallest existing id. Example: existing ids [-1, -2] give -3 and -4 for two added rows, and
     * all-positive ids give -1 and -2.
     */
    @NotNull
    private AdjustmentChange adoptAt(@NotNull ItemForest subtree, @NotNull LongList addedRowIds, @NotNull Position pos,
      @NotNull TransientAdd ta)
    {
      Map<Long, StructureRow> rows = new HashMap<>();
      // Starting from 0 makes every new id negative even when existing ids are positive.
      long nextRowId = 0;
      for (LongIterator it : myFragment.getForest().getRows()) {
        long rowId = it.value();
        nextRowId = Math.min(nextRowId, rowId);
        rows.put(rowId, myFragment.getRow(rowId));
      }
      Forest addedForest = subtree.getForest();
      LongArray rowIds = new LongArray(addedForest.size());
      for (int i = 0; i < addedForest.size(); i++) {
        long rowId = --nextRowId;
        rowIds.add(rowId);
        StructureRow oldRow = subtree.getRow(addedForest.getRow(i));
        rows.put(rowId, new ShallowRow(rowId, oldRow.getItemId(), oldRow.getSemantics()));
      }
      ArrayForest newForest = new ArrayForest(myFragment.getForest());
      try {
        newForest.addForestMutuallyExclusive(new ArrayForest(rowIds, new IntArray(addedForest.getDepths()), true), pos.under, pos.after);
      } catch (StructureException e) {
        throw new StructureRuntimeException(e);
      }

      ItemForest fragment = ImmutableItemForest.of(newForest, rows);
      Add replacement = copyId(new Add(fragment, myUnder, myAfter, myBefore));

      TransientAdd newTa = ta.copy();
      // If the adopted rows came with their created row ids, these are inserted at the new
      // position of the first adopted row, keeping alignment. Otherwise rowIds are emptied because
      // they could no longer be aligned.
      if (addedRowIds.size() == addedForest.size()) {
        int index = newForest.indexOf(rowIds.get(0));
        assert (index >= 0);
        newTa.rowIds.insertAll(index, addedRowIds);
      } else {
        newTa.rowIds.clear();
      }
      return AdjustmentChange.replace(this, ta, replacement, newTa);
    }

    @NotNull
    @Override
    public LongSet getAdjustedRows(@NotNull ApplyContext context) {
      // The rows created by the last application of this Add.
      return LongOpenHashSet.createFrom(nn(context.getTransientData()).rowIds);
    }

    @NotNull
    @Override
    public LongSet getAffectedRows(@NotNull Forest forest, @NotNull ActionContext context) {
      return LongOpenHashSet.createFrom(nn(context.getTransientData()).rowIds);
    }
  }

  /**
   * Adds the created row ids to the anchor ids. Entry i belongs to fragment row i, and
   * removeRange, moveRange and copy keep this alignment when the fragment changes.
   */
  public static class TransientAdd extends TransientPosition {
    @NotNull LongArray rowIds;

    public TransientAdd(@NotNull LongArray rowIds, long underId, long afterId, long beforeId) {
      super(underId, afterId, beforeId);
      this.rowIds = rowIds;
    }

    public TransientAdd() {
      // Defaults: no rows and -1 for every anchor.
      this(new LongArray(), -1, -1, -1);
    }

    public TransientAdd removeRange(int index, int endIndex) {
      rowIds.removeRange(index, endIndex);
      return this;
    }

    /**
     * toIndex counts positions after the range is removed. Example: [a, b, c, d] with range 0..2
     * moved to 1 gives [c, a, b, d].
     */
    public TransientAdd moveRange(int index, int endIndex, int toIndex) {
      LongArray moved = new LongArray(rowIds.subList(index, endIndex));
      rowIds.removeRange(index, endIndex);
      rowIds.insertAll(toIndex, moved);
      return this;
    }

    public TransientAdd copy() {
      // The copy gets its own LongArray built from rowIds, so edits to it do not change this
      // record's list.
      return new TransientAdd(new LongArray(rowIds), underId, afterId, beforeId);
    }
  }

  /**
   * Moves the row identified by {@link #getMoved()} together with its subtree to the position defined by
   * {@code under, after, before}
   */
  public static final class Move extends Positioned<TransientMove> {
    /**
     * Moved row identifier
     */
    @NotNull
    private final RowIdentity myMoved;

    /**
     * moved identifies the row that is moved; the other identities give its destination.
     */
    public Move(@NotNull RowIdentity moved, @NotNull RowIdentity under, @NotNull RowIdentity after,
      @NotNull RowIdentity before)
    {
      super(under, after, before);
      myMoved = moved;
    }

    private void logMoveFail() {
      logger.debug("Unable to apply move: id={}, under={}, after={}, before={}, moved={}",
        getId(), myUnder, myAfter, myBefore, myMoved);
    }

    @NotNull
    public RowIdentity getMoved() {
      return myMoved;
    }

    @NotNull
    @Override
    protected TransientMove nn(@Nullable TransientMove tm) {
      // Copying keeps the record stored in the context unchanged until it is put back explicitly.
      return tm == null ? new TransientMove() : tm.copy();
    }

    @Override
    public void apply(@NotNull ArrayForest input, @NotNull ApplyContext context) {
      ItemForest itemForest = context.getItemForest();
      TransientMove tm = nn(context.getTransientData());
      // The speculative flag is cleared before any outcome is stored, so only the first
      // application may delete the adjustment on failure. Later failures are only logged.
      boolean speculative = tm.speculative;
      tm.speculative = false;
      Position pos = resolvePosition(itemForest, context.getExpectations(), tm);
      if (!isFound(pos.under)) {
        if (speculative)
          context.deleteAdjustment();
        else
          logPositionFail();
        return;
      }

      tm.movedId = myMoved.resolve(itemForest, tm.movedId);
      if (!isFound(tm.movedId)) {
        if (speculative)
          context.deleteAdjustment();
        else
          logMoveFail();
        return;
      }

      // The moved row is resolved in the item forest but located in input.
      int index = input.indexOf(tm.movedId);
      // A move whose row already stands at the target is deleted rather than reapplied.
      if (isAlreadyAt(index, pos.under, pos.after, tm.beforeId, input, context)) {
        context.deleteAdjustment(); // optimize
        return;
      }

      try {
        // A failing move leaves input as it was, and the outcome is still recorded below.
        input.moveSubtreeAtIndex(index, pos.under, pos.after, null);
      } catch (StructureException ignore) {}

      RowIdentity newMoved = myMoved.getUpdated();
      // A replacement is needed if any of the four identities was updated; otherwise only the
      // transient data is stored.
      if (newMoved == null && myNewUnder == null && myNewAfter == null && myNewBefore == null)
        context.putTransientData(tm);
      else
        context.replaceAdjustment(copyId(new Move(nnv(newMoved, myMoved), nnv(myNewUnder, myUnder),
          nnv(myNewAfter, myAfter), nnv(myNewBefore, myBefore))), tm);
    }

    /**
     * True when the row at index already has parent underId and previous sibling afterId.
     * Automation rows directly above the row are skipped unless the before row sits above it.
     * Example: siblings [A, Auto1, M] with afterId A: Auto1 does not match, is automation, and the
     * step back reaches A, so the result is true.
     */
    private boolean isAlreadyAt(int index, long underId, long afterId, long beforeId, @NotNull ArrayForest input,
      @NotNull ApplyContext context)
    {
      assert (index >= 0);
      int underIndex;
      long under0;
      // A row with no parent is at the top level, which the position encodes as 0.
      if (input.getParentIndex(index) < 0) {
        under0 = 0;
        underIndex = -1;
      } else {
        underIndex = input.getParentIndex(index);
        under0 = input.getRow(underIndex);
      }
      if (under0 == underId) {
        int afterIndex;
        long after0;
        if (input.getPrecedingSiblingIndex(index) < 0) {
          after0 = 0;
          afterIndex = -1;
        } else {
          afterIndex = input.getPrecedingSiblingIndex(index);
          after0 = input.getRow(afterIndex);
        }
        if (after0 == afterId) {
          return true;
        } else {
          // -1 when beforeId is not found or not present in input.
          int beforeIndex = isFound(beforeId) ? input.indexOf(beforeId) : -1;
          // skip automation rows between the row and the expected previous sibling
          if (beforeIndex < 0 || beforeIndex > index) {
            while (after0 != 0 && CoreIdentities.isAutomation(context.getRow(after0).getItemId())) {
              afterIndex = input.getPrecedingSiblingIndex(afterIndex);
              after0 = afterIndex < 0 ? 0 : input.getRow(afterIndex);
              if (after0 == afterId) return true;
            }
          }
        }
      }
      return false;
    }

    @NotNull
    @Override
    public Stream<AdjustmentChange> primaryAdd(@NotNull DomainAction.Add action, @NotNull ActionContext context) {
      // Adds never change a Move as primary.
      return Stream.empty();
    }

    @NotNull
    @Override
    public Stream<AdjustmentOption> primaryMove(@NotNull DomainAction.Move move, @NotNull ActionContext context) {
      return handlerChain(move, context, Stream.empty(), this::moveToNewPosition, this::adjustAfterBeforeForPrimaryMove);
    }

    private Stream<AdjustmentOption> moveToNewPosition(@NotNull DomainAction.Move move, @NotNull ActionContext context,
      @NotNull TransientMove tm)
    {
      // A further move of the moved row re-targets this Move to the new destination.
      if (move.getRow().getRowId() == tm.movedId)
        return AdjustmentOption.primary(moveTo(move.getPositionTo(), context.getCurrentForest(), tm));
      return null;
    }

    @Override
    protected AdjustmentChange replaceAfterBefore(long newAfterId, long newBeforeId, @NotNull ItemForest forest, @NotNull TransientMove tm) {
      // Each side that is not found keeps its current identity and transient id.
      return AdjustmentChange.replace(this, tm,
        copyId(new Move(myMoved, myUnder, isFound(newAfterId) ? RowIdentity.create(newAfterId, forest) : myAfter,
          isFound(newBeforeId) ? RowIdentity.create(newBeforeId, forest) : myBefore)),
        tm.copy().setAfterId(isFound(newAfterId) ? newAfterId : tm.afterId).setBeforeId(isFound(newBeforeId) ? newBeforeId : tm.beforeId));
    }

    /**
     * Rebuilds this Move with identities created from the destination, and sets the transient
     * anchor ids straight to the destination ids.
     */
    @NotNull
    private AdjustmentChange moveTo(@NotNull StructurePosition position, @NotNull ItemForest forest, @NotNull TransientMove tm) {
      long underId = position.getUnder().getRowId();
      long afterId = position.getAfter().getRowId();
      long beforeId = position.getBefore().getRowId();
      return AdjustmentChange.replace(this, tm,
        copyId(new Move(myMoved, RowIdentity.create(underId, forest), RowIdentity.create(afterId, forest),
          RowIdentity.create(beforeId, forest))),
        tm.copy().setUnderId(underId).setAfterId(afterId).setBeforeId(beforeId));
    }

    /**
     * sync move before/after behavior with {@link #adjustAfterBeforeForSecondaryMove(DomainAction.Move, ActionContext, TransientPosition)}
     */
    @NotNull
    @Override
    public Stream<AdjustmentChange> secondaryMove(@NotNull DomainAction.Move move, @NotNull ActionContext context) {
      // The moved row being moved as secondary drops this Move; otherwise only the anchors may
      // need updating.
      return handlerChain(move, context, Stream.empty(), this::removeIfThisRowMoved, this::adjustAfterBeforeForSecondaryMove);
    }

    private Stream<AdjustmentChange> removeIfThisRowMoved(@NotNull DomainAction.Move move,
      @NotNull ActionContext context, @NotNull TransientMove tm)
    {
      if (move.getRow().getRowId() == tm.movedId)
        return Stream.of(AdjustmentChange.remove(this, tm));
      return null;
    }

    @NotNull
    @Override
    public Stream<AdjustmentChange> removeRow(@NotNull DomainAction.Remove remove, @NotNull ActionContext context) {
      // Handlers are tried in this order: dropping on a removed static or added ancestor, then
      // anchor updates.
      return handlerChain(remove, context, Stream.empty(),
        this::removeIfStaticAncestorRemoved, this::adjustAfterBeforeForRemovedRow);
    }

    private Stream<AdjustmentChange> removeIfStaticAncestorRemoved(@NotNull DomainAction.Remove remove,
      @NotNull ActionContext context, @NotNull TransientMove tm)
    {
      StructureRow row = remove.getRow();
      // Only static or added rows are considered; other removals fall through.
      if (!context.isStaticRow(row) && !context.isAddedRow(row))
        return null;
      // The Move is dropped if the removed row lies on the path to its target parent, or on the
      // path to the moved row in the unadjusted forest.
      if (context.getCurrentForest().getForest().getPath(tm.underId).contains(row.getRowId()))
        return Stream.of(AdjustmentChange.remove(this, tm));
      // also remove if the row is an ancestor of the moved row in the unadjusted forest
      if (context.getUnadjustedForest().getForest().getPath(tm.movedId).contains(row.getRowId()))
        return Stream.of(AdjustmentChange.remove(this, tm));
      return null;
    }

    @Override
    protected long getFirstRootId(TransientMove td) {
      // A Move places a single row, so it is both the first and the last root.
      return td.movedId;
    }

    @Override
    protected long getLastRootId(TransientMove td) {
      return td.movedId;
    }

    @NotNull
    @Override
    public LongSet getAdjustedRows(@NotNull ApplyContext context) {
      // Only the moved row, and only once it has been found.
      long movedId = nn(context.getTransientData()).movedId;
      if (isFound(movedId)) {
        return LongOpenHashSet.createFrom(new long[]{movedId});
      }
      return LongSet.EMPTY;
    }

    @NotNull
    @Override
    public LongSet getAffectedRows(@NotNull Forest forest, @NotNull ActionContext context) {
      // The moved row together with its subtree in the given forest. This set is empty when the
      // row was never found or is not in that forest.
      long movedId = nn(context.getTransientData()).movedId;
      if (isFound(movedId)) {
        int index = forest.indexOf(movedId);
        if (index >= 0) {
          int end = forest.getSubtreeEnd(index);
          return LongOpenHashSet.createFrom(forest.getRows().subList(index, end));
        }
      }
      return LongSet.EMPTY;
    }
  }

  /**
   * Stores the resolved moved row next to the anchor ids. A speculative move is deleted, instead
   * of logged, if its first application cannot resolve the parent or the moved row.
   */
  public static class TransientMove extends TransientPosition {
    long movedId;
    boolean speculative;

    public TransientMove(long movedId, boolean speculative, long underId, long afterId, long beforeId) {
      super(underId, afterId, beforeId);
      this.movedId = movedId;
      this.speculative = speculative;
    }

    public TransientMove() {
      // Defaults: not speculative and -1 for every id.
      this(-1, false, -1, -1, -1);
    }

    public TransientMove copy() {
      return new TransientMove(movedId, speculative, underId, afterId, beforeId);
    }
  }

  /**
   * A resolved insertion point: parent row id and previous sibling id, with 0 meaning the first
   * place. NOT_FOUND uses -1 for both.
   */
  private static final class Position {
    static final Position NOT_FOUND = new Position(-1, -1);
    final long under;
    final long after;

    Position(long under, long after) {
      this.under = under;
      this.after = after;
    }
  }

  /**
   * Expected roots of some external row when it is added. Used to detect situations when a row is added exactly
   * where the previous/the next sibling was and adjust position of this adjustment.
   */
  public static final class Expectations {
    /**
     * Forests whose roots' items are expected directly after the after anchor (above) or directly
     * before the before anchor (below).
     */
    @Nullable private final ItemForest myExpectedAbove;
    @Nullable private final ItemForest myExpectedBelow;

    /**
     * At least one side must be present; the factories below each set exactly one.
     */
    private Expectations(@Nullable ItemForest above, @Nullable ItemForest below) {
      assert above != null || below != null;
      myExpectedAbove = above;
      myExpectedBelow = below;
    }

    @NotNull
    public static Expectations above(@NotNull ItemForest expectedAbove) {
      return new Expectations(expectedAbove, null);
    }

    public static Expectations below(@NotNull ItemForest expectedBelow) {
      return new Expectations(null, expectedBelow);
    }

    @Nullable
    public ItemForest getExpectedAbove() {
      return myExpectedAbove;
    }

    @Nullable
    public ItemForest getExpectedBelow() {
      return myExpectedBelow;
    }
  }

  /**
   * What action handlers may query: row classification, the current and unadjusted forests, and
   * this adjustment's stored transient data, which may be null.
   */
  interface ActionContext {
    boolean isStaticRow(@NotNull StructureRow row);
    boolean isAddedRow(@NotNull StructureRow row);
    @NotNull
    ItemForest getCurrentForest();
    @NotNull
    ItemForest getUnadjustedForest();

    @Nullable
    <T> T getTransientData();
  }

  /**
   * What apply uses. It reads the item forest, rows, expectations and transient data, creates rows
   * and the orphaned folder, and records the outcome by storing transient data, replacing the
   * adjustment or deleting it.
   */
  interface ApplyContext {
    @NotNull ItemForest getItemForest();
    @NotNull StructureRow getRow(long rowId) throws MissingRowException;
    @Nullable Expectations getExpectations();
    void putTransientData(@NotNull Object transientData);
    @Nullable <T> T getTransientData();
    long createRow(@NotNull ItemIdentity itemId, long semantics);
    long findOrCreateOrphanedFolder();
    void replaceAdjustment(@NotNull Adjustment replacement, @Nullable Object newTd);
    void deleteAdjustment();
  }
}
