/*
 * Keeps an ordered list of manual adjustments and uses it in two ways: replaying every adjustment
 * over a generated forest during refresh, and turning a user's domain action (add, copy, move,
 * remove) into adjustment changes. During refresh, ApplyAdjustments sets each adjustment as the
 * current one, lets it edit the forest and then marks its adjusted rows. For actions, visitor
 * subclasses of ActionContextImpl ask each adjustment, newest first, for changes. If none answers,
 * a visitor creates a new Add or Move adjustment itself. Changes are then reordered by dependency
 * and paired with their inverse. Per-adjustment transient data is kept in a context-owned map
 * keyed by adjustment id.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntLongestIncreasingSubsequence;
import com.almworks.integers.IntObjMap;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.IntSet;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.WritableIntSet;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.gfs.ActionOptions;
import com.almworks.jira.structure.forest.gfs.ContextBackedItemForest;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GfsUtil;
import com.almworks.jira.structure.forest.gfs.PositionImpl;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManualAdjustments {
  /**
   * Order matters: refresh applies adjustments first to last, and a later adjustment sees the
   * forest already changed by earlier ones. The list is kept by reference, not copied.
   */
  @NotNull private final List<Adjustment> myAdjustments;

  public ManualAdjustments(@NotNull List<Adjustment> adjustments) {
    myAdjustments = adjustments;
  }

  public ManualAdjustments() {
    this(new ArrayList<>());
  }

  /**
   * Appends to changes any replace or remove requests that adjustments make during this pass; the
   * list of adjustments itself is not edited here.
   */
  public void apply(@NotNull ArrayForest input, @NotNull GeneratorDriver.RefreshContext context,
    @NotNull List<AdjustmentChange> changes)
  {
    new ApplyAdjustments(input, context, changes).apply();
  }

  /**
   * The returned options decide whether the action is offered as primary, secondary or not at all;
   * see GetActionOptions.
   */
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull GeneratorDriver.ActionContext context,
    long creatorId)
  {
    return action.accept(new GetActionOptions(context, creatorId));
  }

  /**
   * Returns null when the chosen handler produces no changes. Otherwise the supplier defers
   * reordering and inversion until it is called.
   */
  @Nullable
  public Supplier<AdjustmentEffects> handleDomainAction(@NotNull DomainAction action,
    @NotNull GeneratorDriver.ActionContext context, long creatorId)
  {
    GeneratorDriver.ActionOption option = context.getActionOption();
    assert option == GeneratorDriver.ActionOption.PRIMARY || option == GeneratorDriver.ActionOption.SECONDARY : option;
    return action.accept(option == GeneratorDriver.ActionOption.PRIMARY
      ? new HandlePrimaryAction(context, creatorId)
      : new HandleSecondaryAction(context, creatorId));
  }

  @NotNull
  public List<Adjustment> getAdjustments() {
    return myAdjustments;
  }

  /**
   * Shared state for one refresh pass: myCurrentAdjustment is the adjustment now running, and
   * every accessor reads or writes its entry in the transient data map. When it is null, the
   * getters return null and the mutators do nothing.
   */
  private abstract static class AbstractApplyContext implements Adjustment.ApplyContext {
    /**
     * Keyed by adjustment id. Each value holds both the adjustment's opaque data and its
     * expectations, so an update to one part must carry over the other.
     */
    @NotNull protected final WritableIntObjMap<AdjustmentTransientData> myTransientData;
    @NotNull protected final List<AdjustmentChange> myChanges;
    /**
     * Null after deleteAdjustment, which also tells ApplyAdjustments.apply not to mark that
     * adjustment's rows.
     */
    protected Adjustment myCurrentAdjustment;

    protected AbstractApplyContext(@NotNull WritableIntObjMap<AdjustmentTransientData> transientData,
      @NotNull List<AdjustmentChange> changes)
    {
      myTransientData = transientData;
      myChanges = changes;
    }

    @Override
    @Nullable
    public Adjustment.Expectations getExpectations() {
      AdjustmentTransientData td = getTransientData0();
      return td == null ? null : td.expectations;
    }

    @Override
    @Nullable
    public <T> T getTransientData() {
      AdjustmentTransientData td = getTransientData0();
      //noinspection unchecked
      return td == null ? null : (T) td.data;
    }

    @Nullable
    private AdjustmentTransientData getTransientData0() {
      return myCurrentAdjustment == null ? null : myTransientData.get(myCurrentAdjustment.getId());
    }

    @Override
    public void putTransientData(@NotNull Object data) {
      if (myCurrentAdjustment != null) {
        // This replaces only the data and keeps any expectations stored for this adjustment.
        AdjustmentTransientData td = getTransientData0();
        myTransientData.put(myCurrentAdjustment.getId(),
          new AdjustmentTransientData(data, td == null ? null : td.expectations));
      }
    }

    @Override
    public void replaceAdjustment(@NotNull Adjustment adjustment, @Nullable Object transientData) {
      // The change records the old transient data next to the new one, so the replacement can be
      // inverted later.
      if (myCurrentAdjustment != null) {
        myChanges.add(AdjustmentChange.replace(myCurrentAdjustment, getTransientData(), adjustment, transientData));
      }
    }

    @Override
    public void deleteAdjustment() {
      // Clearing the current adjustment afterwards turns any later calls by the same adjustment in
      // this pass into no-ops.
      if (myCurrentAdjustment != null) {
        myChanges.add(AdjustmentChange.remove(myCurrentAdjustment, getTransientData()));
        myCurrentAdjustment = null;
      }
    }
  }

  private class ApplyAdjustments extends AbstractApplyContext {
    private final ArrayForest myInput;
    private final GeneratorDriver.RefreshContext myContext;
    /**
     * Zero means the orphaned folder row has not been located yet; the first lookup caches the row
     * id here.
     */
    private long myOrphanedRowId;

    public ApplyAdjustments(ArrayForest input, GeneratorDriver.RefreshContext context, List<AdjustmentChange> changes) {
      super(context.getAdjustmentData(), changes);
      myInput = input;
      myContext = context;
    }

    @Override
    @NotNull
    public ItemForest getItemForest() {
      return new ContextBackedItemForest(myInput, myContext);
    }

    @Override
    @NotNull
    public StructureRow getRow(long rowId) throws MissingRowException {
      return myContext.getRow(rowId);
    }

    @Override
    public long createRow(@NotNull ItemIdentity itemId, long semantics) {
      return myContext.createRow(itemId, semantics, -1);
    }

    @Override
    public long findOrCreateOrphanedFolder() {
      // Once cached, the id is returned even if a later adjustment removed that row from the
      // forest.
      if (myOrphanedRowId != 0) {
        return myOrphanedRowId;
      }

      // Scans from the end because a folder created here is appended last, so the newest orphan
      // folder is found first.
      for (int i = myInput.size() - 1; i >= 0; i--) {
        long rowId = myInput.getRow(i);
        StructureRow row = getRow(rowId);
        if (Adjustment.ORPHANED.equals(row.getItemId())) {
          myOrphanedRowId = rowId;
          return rowId;
        }
      }

      // With no folder present, a new row is appended as a root (depth 0) at the very end of the
      // forest.
      long rowId = createRow(Adjustment.ORPHANED, 0);
      myInput.append(new ArrayForest(LongArray.create(rowId), IntArray.create(0), true));
      myOrphanedRowId = rowId;
      return rowId;
    }

    /**
     * Runs every adjustment in list order against the same mutable forest. The rows an adjustment
     * reports are marked adjusted only when it did not delete itself during its own apply call.
     */
    public void apply() {
      myAdjustments.forEach(a -> {
        myCurrentAdjustment = a;
        a.apply(myInput, this);
        if (myCurrentAdjustment != null) {
          for (LongIterator it : a.getAdjustedRows(this)) {
            myContext.markAdjusted(it.value());
          }
        }
      });
    }
  }

  /**
   * Base for the action visitors. It builds item-forest views over the current and unadjusted
   * forests once per action, and it holds a temporary current adjustment plus transient map while
   * asking an adjustment for changes.
   */
  private class ActionContextImpl implements Adjustment.ActionContext {
    @NotNull protected final GeneratorDriver.ActionContext myContext;
    @NotNull protected final ItemForest myCurrentForest;
    @NotNull protected final ItemForest myUnadjustedForest;
    protected final long myCreatorId;
    @NotNull private final WritableIntObjMap<AdjustmentTransientData> myTransientData;

    private Adjustment myCurrentAdjustment;
    /**
     * Can be a modified copy of the context map (see topologicalSort), so it is swapped together
     * with myCurrentAdjustment.
     */
    private IntObjMap<AdjustmentTransientData> myCurrentTransientData;

    public ActionContextImpl(@NotNull GeneratorDriver.ActionContext context, long creatorId) {
      myContext = context;
      myTransientData = context.getAdjustmentData();
      myCurrentForest = new ContextBackedItemForest(myContext.currentForest(), myContext);
      myUnadjustedForest = new ContextBackedItemForest(myContext.unadjustedForest(), myContext);
      myCreatorId = creatorId;
    }

    @Override
    public boolean isStaticRow(@NotNull StructureRow row) {
      // A row counts as static when its id falls in the persistent id range, as opposed to a
      // transient row made by a generator.
      return IdPartitioning.isPersistentId(row.getRowId());
    }

    @Override
    public boolean isAddedRow(@NotNull StructureRow row) {
      // True only for transient rows whose creator matches the generator this context was built
      // for.
      return TransientRow.getCreatorId(row) == myCreatorId;
    }

    @Override
    @NotNull
    public ItemForest getCurrentForest() {
      return myCurrentForest;
    }

    @Override
    @NotNull
    public ItemForest getUnadjustedForest() {
      return myUnadjustedForest;
    }

    @Override
    @Nullable
    public <T> T getTransientData() {
      if (myCurrentAdjustment != null && myCurrentTransientData != null) {
        //noinspection unchecked
        AdjustmentTransientData td = myCurrentTransientData.get(myCurrentAdjustment.getId());
        return td == null ? null : (T) td.data;
      }
      return null;
    }

    /**
     * Asks adjustments newest first (a reversed view of the list) and drops null results. The
     * order of the returned changes follows that newest-first order.
     */
    protected <T> ArrayList<T> collectChanges(@NotNull Function<Adjustment, Stream<T>> f) {
      return collectChanges(new CompleteAdjustments(Lists.reverse(myAdjustments), myTransientData), f);
    }

    protected <T> ArrayList<T> collectChanges(@NotNull CompleteAdjustments adjustments,
      @NotNull Function<Adjustment, Stream<T>> f)
    {
      return adjustments.adjustments.stream()
        .flatMap(a -> withCurrentAdjustment(a, adjustments.transientData, f))
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Sets the current adjustment and transient map only for the length of f, and resets both in
     * finally so a failure cannot leave stale state behind.
     */
    protected <T> T withCurrentAdjustment(@NotNull Adjustment adjustment,
      @NotNull IntObjMap<AdjustmentTransientData> transientData,
      @NotNull Function<Adjustment, T> f)
    {
      myCurrentAdjustment = adjustment;
      myCurrentTransientData = transientData;
      try {
        return f.apply(adjustment);
      } finally {
        myCurrentAdjustment = null;
        myCurrentTransientData = null;
      }
    }

    /**
     * Returns null for no changes, so callers can tell that nothing happened. The supplier appends
     * any needed Move changes to the same list before inverting it against the current adjustment
     * list.
     */
    protected Supplier<AdjustmentEffects> processChanges(List<AdjustmentChange> changes) {
      if (changes.isEmpty()) {
        return null;
      }
      return () -> {
        CompleteAdjustments oldAdjustments = new CompleteAdjustments(myAdjustments, myTransientData);
        reorderDependentAdjustments(oldAdjustments, changes);
        List<AdjustmentChange> inverse = ChangeInverter.invert(changes, myAdjustments);
        return new AdjustmentEffects(changes, inverse);
      };
    }

    /**
     * Works on a copy with the changes applied. The topological order is computed over that copy,
     * and any Move changes needed to reach it are appended to changes.
     */
    protected void reorderDependentAdjustments(CompleteAdjustments adjustments, List<AdjustmentChange> changes) {
      CompleteAdjustments original = applyChanges(adjustments, changes);
      IntList sorted = topologicalSort(original);
      calculateMoves(original.adjustments, sorted, changes);
    }

    /**
     * Returns a permutation of indices into the changed adjustment list, or null when no pair
     * depends on another. For each pair, the side with the larger dependency strength wins, and
     * the other adjustment must come first. Equal strengths add no edge.
     */
    private IntList topologicalSort(CompleteAdjustments adjustments) {
      List<Adjustment> original = adjustments.adjustments;
      IntObjMap<AdjustmentTransientData> transientData = adjustments.transientData;

      // Affected rows are measured on the unadjusted forest and listed in the changed list's own
      // order, so index i here matches original.get(i).
      List<LongSet> affectedRows = collectChanges(adjustments,
        a -> Stream.of(a.getAffectedRows(myUnadjustedForest.getForest(), this)));
      List<Edge> edges = new ArrayList<>();

      int n = original.size();
      for (int i = 0; i < n; i++) {
        for (int j = i + 1; j < n; j++) {
          LongSet ar2 = affectedRows.get(j);
          LongSet ar1 = affectedRows.get(i);

          // s1 tells how strongly adjustment i depends on the rows j affects, and s2 is the
          // reverse.
          int s1 = withCurrentAdjustment(original.get(i), transientData,
            a -> a.getDependencyStrength(ar2, this));
          int s2 = withCurrentAdjustment(original.get(j), transientData,
            a -> a.getDependencyStrength(ar1, this));

          // Edge from→to means "from is placed before to". Example: s1=3, s2=1 gives edge j→i with
          // weight 3, so the later adjustment j moves ahead of i.
          if (s1 > s2) {
            edges.add(new Edge(j, i, s1));
          } else if (s1 < s2) {
            edges.add(new Edge(i, j, s2));
          }
        }
      }

      if (edges.isEmpty()) {
        return null;
      }

      // break each cycle by dropping its weakest edge
      Set<Edge> removing = new HashSet<>();
      // Sorting by weight descending, then from and to ascending, puts the weakest edge last.
      // Among equal weights, the edge with the largest from and then to is the one removed, so the
      // choice is deterministic.
      Edge.enumerateCircuits(edges, cycle -> {
        cycle.sort(Comparator.comparingInt((Edge e) -> e.weight)
          .reversed()
          .thenComparingInt(e -> e.from)
          .thenComparingInt(e -> e.to));
        removing.add(cycle.get(cycle.size() - 1));
      });
      edges.removeAll(removing);

      // Kahn's algorithm. Roots start as every index with no incoming edge, and the TreeSet always
      // yields the smallest index first so unrelated adjustments keep their original order.
      // Example with n=3 and the single edge 2→0: roots {1,2}, and the output is 1, then 2, which
      // frees 0, giving [1,2,0].
      TreeSet<Integer> roots = IntStream.range(0, original.size())
        .boxed()
        .collect(Collectors.toCollection(TreeSet::new));
      IntObjHppcOpenHashMap<WritableIntSet> forward = new IntObjHppcOpenHashMap<>();
      IntObjHppcOpenHashMap<WritableIntSet> reverse = new IntObjHppcOpenHashMap<>();
      for (Edge edge : edges) {
        roots.remove(edge.to);
        put(edge.from, edge.to, forward);
        put(edge.to, edge.from, reverse);
      }

      IntArray sorted = new IntArray(original.size());
      while (!roots.isEmpty()) {
        int parent = roots.pollFirst();
        sorted.add(parent);
        IntSet children = forward.remove(parent);
        if (children != null) {
          for (IntIterator it : children) {
            // remove returns true once the child's last incoming edge is gone, and only then can
            // it become a root.
            if (remove(it.value(), parent, reverse)) {
              roots.add(it.value());
            }
          }
        }
      }

      // Holds only if dropping one edge per enumerated circuit left the graph acyclic.
      assert sorted.size() == original.size();
      return sorted;
    }

    /**
     * Adds b to the set stored under a. lget reads the value found by the preceding containsKey
     * call, which avoids a second lookup.
     */
    private void put(int a, int b, IntObjHppcOpenHashMap<WritableIntSet> map) {
      if (map.containsKey(a)) {
        map.lget().add(b);
      } else {
        map.put(a, IntOpenHashSet.createFrom(b));
      }
    }

    /**
     * Removes b from a's set, and drops the key once the set is empty. Returns true only in that
     * case; a missing key returns false.
     */
    private boolean remove(int a, int b, IntObjHppcOpenHashMap<WritableIntSet> map) {
      if (map.containsKey(a)) {
        WritableIntSet v = map.lget();
        v.remove(b);
        if (v.isEmpty()) {
          map.remove(a);
          return true;
        }
      }
      return false;
    }

    /**
     * Emits the fewest moves: indices on a longest increasing subsequence of the sorted order
     * already sit in the right relative order, and every other one is moved to follow its new
     * predecessor. Example: for sorted [1,2,0], the LIS is {1,2}, so adjustment 0 moves after
     * adjustment 2, with oldAfter null.
     */
    private void calculateMoves(List<Adjustment> original, IntList sortedIdx, List<AdjustmentChange> changes) {
      if (sortedIdx == null || sortedIdx.isSorted()) {
        return;
      }

      IntSet lis = IntOpenHashSet.createFrom(IntLongestIncreasingSubsequence.getLIS(sortedIdx));
      int n = sortedIdx.size();
      for (int i = 0; i < n; i++) {
        int idx = sortedIdx.get(i);
        if (!lis.contains(idx)) {
          Adjustment moved = original.get(idx);
          // oldAfter is the adjustment's neighbour in the changed list, recorded so the move can
          // be undone. Null means it was first.
          Adjustment oldAfter = idx == 0 ? null : original.get(idx - 1);
          Adjustment newAfter = i == 0 ? null : original.get(sortedIdx.get(i - 1));
          changes.add(AdjustmentChange.move(moved, oldAfter, newAfter));
        }
      }
    }

    private CompleteAdjustments applyChanges(CompleteAdjustments adjustments, List<AdjustmentChange> changes) {
      return new ApplyChanges(adjustments).apply(changes);
    }
  }

  /**
   * Pairs an adjustment list with the transient data for those adjustments, so reordering can work
   * on a changed copy without touching live state.
   */
  private static class CompleteAdjustments {
    @NotNull public final List<Adjustment> adjustments;
    @NotNull public final IntObjMap<AdjustmentTransientData> transientData;

    public CompleteAdjustments(@NotNull List<Adjustment> adjustments,
      @NotNull IntObjMap<AdjustmentTransientData> transientData)
    {
      this.adjustments = adjustments;
      this.transientData = transientData;
    }
  }

  private class GetActionOptions extends ActionContextImpl implements DomainAction.Visitor<ActionOptions> {
    public GetActionOptions(@NotNull GeneratorDriver.ActionContext context, long creatorId) {
      super(context, creatorId);
    }

    /**
     * The target is first shifted past leading automation rows. Positions among automations, or
     * under a loop marker, offer no option; otherwise the same adjusted action serves as both
     * options.
     */
    @Override public ActionOptions visit(@NotNull DomainAction.Add add) {
      add = new DomainAction.Add(add.getFragment(), belowAutomation(add.getPositionTo()), add.isAdopt());
      return isMixedWithAutomations(add.getPositionTo()) || StructureRows.isLoopMarker(add.getPositionTo().getUnder())
        ? ActionOptions.none()
        : ActionOptions.options(add, add);
    }

    @Override public ActionOptions visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    /**
     * A loop-marker row cannot be moved. A move into automation territory or under a loop marker
     * is still offered, but only as a secondary action.
     */
    @Override public ActionOptions visit(@NotNull DomainAction.Move move) {
      if (StructureRows.isLoopMarker(move.getRow())) {
        return ActionOptions.none();
      }

      move = new DomainAction.Move(
        move.getRow(),
        move.getFragment(),
        move.getPositionFrom(),
        move.getAdjustedFrom(),
        belowAutomation(move.getPositionTo()));
      return isMixedWithAutomations(move.getPositionTo()) ||
        StructureRows.isLoopMarker(move.getPositionTo().getUnder())
          ? ActionOptions.secondary(move)
          : ActionOptions.options(move, move);
    }

    /**
     * Removal is offered only as a secondary action.
     */
    @Override public ActionOptions visit(@NotNull DomainAction.Remove remove) {
      return ActionOptions.secondary(remove);
    }

    /**
     * && binds tighter than ||: true when the parent is an automation, or when the next row is an
     * automation and the previous row is an automation or absent (row id 0).
     */
    private boolean isMixedWithAutomations(@NotNull StructurePosition pos) {
      return StructureRows.isAutomation(pos.getUnder()) || StructureRows.isAutomation(pos.getBefore()) &&
        (StructureRows.isAutomation(pos.getAfter()) || pos.getAfter().getRowId() == 0);
    }

    /**
     * Applies only to inserts at the very top of a parent, that is, with no after row and a before
     * row that is not an automation. The after row becomes the last of the parent's leading
     * automation children. Example: children [A1, A2, X] give after=A2, with before unchanged.
     */
    @NotNull
    private StructurePosition belowAutomation(@NotNull StructurePosition pos) {
      if (pos.getAfter().getRowId() != 0 || CoreIdentities.isAutomation(pos.getBefore().getItemId())) {
        return pos;
      }

      Forest forest = myCurrentForest.getForest();
      long underId = pos.getUnder().getRowId();
      int underIndex = forest.indexOf(underId);
      // An under row that is not in the current forest leaves the position unchanged. An under row
      // id of 0 goes on with index -1.
      if (underId != 0 && underIndex < 0) {
        return pos;
      }

      StructureRow after = pos.getAfter();
      for (IntIterator it : forest.getChildrenIndicesIterator(underIndex)) {
        StructureRow row = myCurrentForest.getRow(forest.getRow(it.value()));
        if (CoreIdentities.isAutomation(row.getItemId())) {
          after = row;
        } else {
          break;
        }
      }

      return PositionImpl.position(pos.getUnder(), after, pos.getBefore());
    }
  }

  private class HandlePrimaryAction extends ActionContextImpl
    implements DomainAction.Visitor<Supplier<AdjustmentEffects>>
  {
    public HandlePrimaryAction(@NotNull GeneratorDriver.ActionContext context, long creatorId) {
      super(context, creatorId);
    }

    /**
     * When no existing adjustment absorbs the add, a new Add adjustment records the target by row
     * identities and keeps the raw row ids as transient data. This path skips processChanges, so
     * it never reorders and always returns a supplier.
     */
    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Add add) {
      List<AdjustmentChange> changes = collectChanges(a -> a.primaryAdd(add, this));
      if (changes.isEmpty()) {
        StructurePosition pos = add.getPositionTo();
        long underId = pos.getUnder().getRowId();
        long afterId = pos.getAfter().getRowId();
        long beforeId = pos.getBefore().getRowId();
        changes.add(AdjustmentChange.add(
          new Adjustment.Add(add.getFragment(),
            RowIdentity.create(underId, myCurrentForest),
            RowIdentity.create(afterId, myCurrentForest),
            RowIdentity.create(beforeId, myCurrentForest)),
          new Adjustment.TransientAdd().setUnderId(underId).setAfterId(afterId).setBeforeId(beforeId)));
      }
      return () -> new AdjustmentEffects(changes, ChangeInverter.invert(changes, myAdjustments));
    }

    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Move move) {
      List<AdjustmentChange> changes = getChangesForMove(move);
      return processChanges(changes);
    }

    /**
     * Each option from an adjustment carries a primary change, an adopter, or a disowned fragment,
     * with at most one adopter and one disowner allowed. A disowned fragment either goes to the
     * adopter, via ifAdopted plus the adopter's change, or falls back to ifNotAdopted. Secondary
     * changes are added last, after any new Move.
     */
    @NotNull
    private List<AdjustmentChange> getChangesForMove(@NotNull DomainAction.Move move) {
      StructureRow row = move.getRow();
      boolean added = isAddedRow(row);
      List<AdjustmentOption> options = collectChanges(a -> a.primaryMove(move, this));

      List<AdjustmentChange> changes = new ArrayList<>();
      AdjustmentOption disown = null;
      Function<AdjustmentOption.DisownedFragment, AdjustmentChange> adopter = null;
      for (AdjustmentOption option : options) {
        if (option.primaryChange != null) {
          changes.add(option.primaryChange);
        } else if (option.adopter != null) {
          assert adopter == null;
          adopter = option.adopter;
        } else if (option.disowned != null) {
          assert disown == null;
          disown = option;
        }
      }
      if (disown != null) {
        if (adopter != null) {
          changes.add(disown.ifAdopted);
          changes.add(adopter.apply(disown.disowned));
        } else {
          changes.addAll(disown.ifNotAdopted);
        }
      }

      // With no adjustment claiming the move, a new Move adjustment is created. Rows added by this
      // generator must be claimed by an adjustment, except the orphaned folder.
      if (changes.isEmpty()) {
        assert !added || Adjustment.ORPHANED.equals(row.getItemId());
        long rowId = row.getRowId();
        StructurePosition pos = move.getPositionTo();
        long under = pos.getUnder().getRowId();
        long after = pos.getAfter().getRowId();
        long before = pos.getBefore().getRowId();
        changes.add(AdjustmentChange.add(
          new Adjustment.Move(RowIdentity.create(rowId, myCurrentForest),
            RowIdentity.create(under, myCurrentForest),
            RowIdentity.create(after, myCurrentForest),
            RowIdentity.create(before, myCurrentForest)),
          new Adjustment.TransientMove(rowId, false, under, after, before)));
      }

      options.stream()
        .map(o -> o.secondaryChange)
        .filter(Objects::nonNull)
        .forEach(changes::add);

      return changes;
    }

    /**
     * A remove has no primary handling, and the null result means no effects.
     */
    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Remove remove) {
      return null;
    }
  }

  private class HandleSecondaryAction extends ActionContextImpl
    implements DomainAction.Visitor<Supplier<AdjustmentEffects>>
  {
    public HandleSecondaryAction(@NotNull GeneratorDriver.ActionContext context, long creatorId) {
      super(context, creatorId);
    }

    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Add add) {
      List<AdjustmentChange> changes = collectChanges(a -> a.secondaryAdd(add, this));
      return processChanges(changes);
    }

    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Copy copy) {
      return visit(copy.asAdd());
    }

    /**
     * secondaryMove changes come first. For a reorder a Move adjustment is added too, with its
     * transient flag set to true, where the primary path sets it to false.
     */
    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Move move) {
      List<AdjustmentChange> changes = collectChanges(a -> a.secondaryMove(move, this));

      if (GfsUtil.isReorder(move)) {
        long rowId = move.getRow().getRowId();
        StructurePosition pos = move.getPositionTo();
        long under = pos.getUnder().getRowId();
        long after = pos.getAfter().getRowId();
        long before = pos.getBefore().getRowId();
        changes.add(AdjustmentChange.add(
          new Adjustment.Move(RowIdentity.create(rowId, myCurrentForest),
            RowIdentity.create(under, myCurrentForest),
            RowIdentity.create(after, myCurrentForest),
            RowIdentity.create(before, myCurrentForest)),
          new Adjustment.TransientMove(rowId, true, under, after, before)));
      }

      return processChanges(changes);
    }

    @Override public Supplier<AdjustmentEffects> visit(@NotNull DomainAction.Remove remove) {
      List<AdjustmentChange> changes = collectChanges(a -> a.removeRow(remove, this));
      return processChanges(changes);
    }
  }

  /**
   * Replays changes on private copies of the list and transient map, so the CompleteAdjustments
   * passed in is never modified.
   */
  private static class ApplyChanges implements AdjustmentChange.Visitor {
    private final List<Adjustment> myUpdated;
    private final WritableIntObjMap<AdjustmentTransientData> myTransientData;

    public ApplyChanges(@NotNull CompleteAdjustments adjustments) {
      // The assertion message lists every id, which makes it easy to spot the duplicate.
      assert adjustments.adjustments.stream()
        .mapToInt(Adjustment::getId)
        .distinct()
        .count() == adjustments.adjustments.size() :
        "Non-unique adjustment IDs: " + adjustments.adjustments.stream()
          .mapToInt(Adjustment::getId)
          .mapToObj(String::valueOf)
          .collect(Collectors.joining(","));
      myUpdated = new ArrayList<>(adjustments.adjustments);
      myTransientData = new IntObjHppcOpenHashMap<>();
      myTransientData.putAll(adjustments.transientData);
    }

    @Override public void visit(@NotNull AdjustmentChange.Add add) {
      Adjustment added = add.getAdjustment();
      // New adjustments go to the end of the list. Transient data is stored only when supplied,
      // and with no expectations yet.
      myUpdated.add(added);
      if (add.getTransientData() != null) {
        myTransientData.put(added.getId(), new AdjustmentTransientData(add.getTransientData(), null));
      }
    }

    @Override public void visit(@NotNull AdjustmentChange.Remove remove) {
      int adjId = remove.getAdjustment().getId();
      // Removes every entry with that id, not only the first.
      myUpdated.removeIf(c -> c.getId() == adjId);
      myTransientData.remove(adjId);
    }

    /**
     * Swaps the first entry with the old id in place, or appends when no entry matches. Transient
     * data stays under the old id and keeps its expectations.
     */
    @Override public void visit(@NotNull AdjustmentChange.Replace replace) {
      int adjId = replace.getOldAdjustment().getId();
      boolean replaced = false;
      ListIterator<Adjustment> it = myUpdated.listIterator();
      while (it.hasNext()) {
        if (it.next().getId() == adjId) {
          it.set(replace.getNewAdjustment());
          replaced = true;
          break;
        }
      }
      if (!replaced) {
        myUpdated.add(replace.getNewAdjustment());
      }
      AdjustmentTransientData td = myTransientData.get(adjId);
      myTransientData.put(adjId, new AdjustmentTransientData(replace.getNewTransientData(), td == null ? null : td.expectations));
    }

    /**
     * A null newAfter moves the adjustment to the front. If either adjustment is missing from the
     * list, the move is ignored.
     */
    @Override public void visit(@NotNull AdjustmentChange.Move move) {
      Adjustment after = move.getNewAfter();
      int i0 = indexOf(move.getAdjustment().getId());
      if (i0 >= 0) {
        if (after == null) {
          Util.moveElementAfter(myUpdated, i0, -1);
        } else {
          int i1 = indexOf(after.getId());
          if (i1 >= 0) {
            Util.moveElementAfter(myUpdated, i0, i1);
          }
        }
      }
    }

    @Override public void visit(@NotNull AdjustmentChange.Expect expect) {
      int adjId = expect.getAdjustment().getId();
      AdjustmentTransientData td = myTransientData.get(adjId);
      // Replaces only the expectations and keeps any stored data.
      myTransientData.put(adjId, new AdjustmentTransientData(td == null ? null : td.data, expect.getExpectations()));
    }

    private int indexOf(int adjId) {
      for (int i = 0; i < myUpdated.size(); i++) {
        if (myUpdated.get(i).getId() == adjId) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Changes are applied strictly in list order, so a Move can refer to an adjustment added
     * earlier in the same list.
     */
    public CompleteAdjustments apply(List<AdjustmentChange> changes) {
      changes.forEach(c -> c.accept(this));
      return new CompleteAdjustments(myUpdated, myTransientData);
    }
  }
}
