/*
 * Extends a forest source with changes to the forest. A change is one of four Update subclasses
 * (Add, Copy, Move or Remove). The implementor reads it through Update.accept, which calls the
 * Visitor.visit overload for that subclass. The first apply overload reports failure by throwing
 * StructureException. The second takes a string-keyed parameter map and returns an UpdateResult
 * that is a Success, an Errors or an Interaction.
 */
package com.almworks.jira.structure.api2g.v2;

import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.ImmutableItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilderImpl;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.PublicSpi;

import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

@PublicApi
public interface UpdatableForestSource extends ForestSource {

  /**
   * String constants offered to callers of this API; three begin with "0:", while ACT and PASS
   * begin with only a colon.
   */
  public static interface Parameters {
    String PRIMARY_GENERATOR = "0:PrimaryGenerator";
    String CONFIRM = "0:Confirm";
    String STATIC_CAN_COMPETE = "0:StaticCanCompete";

    String ACT = ":Act";
    String PASS = ":Pass";
  }


  /**
   * The overload below declares no checked exception, so its outcome, failure included, comes back
   * as a non-null UpdateResult.
   */
  void apply(Update update) throws StructureException;
  @NotNull
  UpdateResult apply(Update update, Map<String, Object> params);

  @PublicApi
  public abstract static class Update {
    /**
     * Private constructor: only the nested classes can extend Update, so the four visit methods of
     * Visitor cover every update kind.
     */
    private Update() {}

    /**
     * Double dispatch: each subclass passes itself to the visit overload for its own type.
     */
    public abstract void accept(Visitor visitor) throws StructureException;

    /**
     * 4 operations on forest:<br>
     * <ul>
     * <li> add row fragment (as a fragment with an explicit root or as a single row)</li>
     * <li> move rows</li>
     * <li> remove rows</li>
     * <li> copy rows </li>
     * </ul>
     */
    @PublicSpi
    public static interface Visitor {
      void visit(@NotNull Remove remove) throws StructureException;
      void visit(@NotNull Move move) throws StructureException;
      void visit(@NotNull Add add) throws StructureException;
      void visit(@NotNull Copy copy) throws StructureException;
    }

    @PublicApi
    @Immutable
    public static final class Add extends Update {
      private final ItemForest myFragment;
      private final long myUnder;
      private final long myAfter;
      private final long myBefore;

      /**
       * Stores ImmutableItemForest.copy of the fragment rather than the caller's object; under,
       * after and before are kept as given, without checks.
       */
      public Add(@NotNull ItemForest fragment, long under, long after, long before) {
        myFragment = ImmutableItemForest.copy(fragment);
        myUnder = under;
        myAfter = after;
        myBefore = before;
      }

      /**
       * Builds a one-row fragment for a single item with the given semantics, then delegates to
       * the fragment constructor.
       */
      public Add(@NotNull ItemIdentity itemId, long semantics, long under, long after, long before) {
        this(new ItemForestBuilderImpl().nextRow(itemId, semantics).build(), under, after, before);
      }

      public Add(@NotNull ItemIdentity itemId, long under, long after, long before) {
        // Uses 0 as the semantics value.
        this(itemId, 0, under, after, before);
      }

      @NotNull
      public ItemForest getFragment() {
        return myFragment;
      }

      public long getUnder() {
        return myUnder;
      }

      public long getAfter() {
        return myAfter;
      }

      public long getBefore() {
        return myBefore;
      }

      public void accept(Update.Visitor visitor) throws StructureException {
        visitor.visit(this);
      }

      /**
       * Fields joined by colons: a forest F under 5, after 7 and before 0 prints as add:F:5:7:0.
       */
      public String toString() {
        return "add:" + myFragment.getForest() + ":" + myUnder + ":" + myAfter + ":" + myBefore;
      }
    }

    @PublicApi
    @Immutable
    public static final class Copy extends Update {
      private final ItemForest myFragment;
      private final long myUnder;
      private final long myAfter;
      private final long myBefore;
      private final LongLongMap myOriginalRows;

      /**
       * originalRows must not be null, since its size is read. Its entries are copied into a new
       * hash map presized to that size, so later changes to the caller's map do not reach this
       * update. The fragment goes through ImmutableItemForest.copy as in Add.
       */
      public Copy(ItemForest fragment, long under, long after, long before, LongLongMap originalRows) {
        myFragment = ImmutableItemForest.copy(fragment);
        myUnder = under;
        myAfter = after;
        myBefore = before;
        final LongLongHppcOpenHashMap newOriginal = new LongLongHppcOpenHashMap(originalRows.size());
        newOriginal.putAll(originalRows);
        myOriginalRows = newOriginal;
      }

      public ItemForest getFragment() {
        return myFragment;
      }

      public long getUnder() {
        return myUnder;
      }

      public long getAfter() {
        return myAfter;
      }

      public long getBefore() {
        return myBefore;
      }

      /**
       * Returns the map built in the constructor, not the one the caller passed.
       */
      public LongLongMap getOriginalRows() {
        return myOriginalRows;
      }

      public void accept(Update.Visitor visitor) throws StructureException {
        visitor.visit(this);
      }

      public String toString() {
        return "copy:" + myFragment.getForest() + ":" + myUnder + ":" + myAfter + ":" + myBefore + ":" + myOriginalRows;
      }
    }

    @PublicApi
    @Immutable
    public static final class Move extends Update {
      private final LongList myRowIds;
      private final long myUnder;
      private final long myAfter;
      private final long myBefore;

      public Move(LongList rowIds, long under, long after, long before) {
        myRowIds = rowIds;
        myUnder = under;
        myAfter = after;
        myBefore = before;
      }

      public LongList getRowIds() {
        return myRowIds;
      }

      public long getUnder() {
        return myUnder;
      }

      public long getAfter() {
        return myAfter;
      }

      public long getBefore() {
        return myBefore;
      }

      public void accept(Update.Visitor visitor) throws StructureException {
        visitor.visit(this);
      }

      /**
       * Colon-joined fields in the order rows, under, after, before.
       */
      public String toString() {
        return "move:" + myRowIds + ":" + myUnder + ":" + myAfter + ":" + myBefore;
      }
    }

    @PublicApi
    @Immutable
    public static final class Remove extends Update {
      private final LongList myRowIds;

      public Remove(LongList rowIds) {
        myRowIds = rowIds;
      }

      public LongList getRowIds() {
        return myRowIds;
      }

      public void accept(Update.Visitor visitor) throws StructureException {
        visitor.visit(this);
      }

      public String toString() {
        return "remove:" + myRowIds;
      }
    }
  }

  /**
   * The three outcomes of apply with parameters. Success lists effect batches and problems, both
   * declared not-null. Errors carries a throwable, a message and a row id. Interaction lists
   * InteractionParameter values.
   */
  @PublicApi
  interface UpdateResult {
    @PublicApi
    @Immutable
    public interface Success extends UpdateResult {
      @NotNull
      List<AppliedEffectBatch> getAppliedEffects();
      @NotNull
      List<EffectProblem> getEffectProblems();
    }
    @PublicApi
    @Immutable
    public interface Errors extends UpdateResult {
      Throwable getThrowable();
      String getMessage();
      long getRowId();
    }
    @PublicApi
    @Immutable
    public interface Interaction extends UpdateResult {
      List<InteractionParameter> getParameters();
    }
  }
}
