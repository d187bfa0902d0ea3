package com.almworks.jira.structure.api.forest.action;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action on a forest that a user or code asks a {@link com.almworks.jira.structure.api.forest.ForestSource} to do.
 * The place is given by the parent ({@code under}, 0 for the top level) and a sibling to go after or before
 * (0 for none); {@code after} wins if both are given.
 */
public abstract class ForestAction {
  /**
   * Private constructor: only the nested classes can extend it, so a Visitor covers every kind of
   * action.
   */
  private ForestAction() {
  }

  /**
   * Each subclass calls the visit overload for its own type; Copy overrides this so visit(Copy) is
   * chosen, not visit(Add).
   */
  public abstract void accept(@NotNull Visitor visitor) throws StructureException;

  public interface Visitor {
    void visit(@NotNull Add add) throws StructureException;

    void visit(@NotNull Copy copy) throws StructureException;

    void visit(@NotNull Move move) throws StructureException;

    void visit(@NotNull Remove remove) throws StructureException;
  }

  /** Adds new rows: a fragment of new rows (with temporary negative row IDs), or a single item. */
  public static class Add extends ForestAction {
    @NotNull
    private final ItemForest myFragment;
    private final long myUnder;
    private final long myAfter;
    private final long myBefore;

    public Add(@NotNull ItemForest fragment, long under, long after, long before) {
      myFragment = fragment;
      myUnder = under;
      myAfter = after;
      myBefore = before;
    }

    public Add(@NotNull ItemIdentity item, long under, long after, long before) {
      // The fragment holds one new row at depth 0 with the builder's first temporary id, -2.
      this(new ItemForestBuilderImpl().nextRow(item).build(), under, after, before);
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

    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "add(" + myFragment + " under " + myUnder + " after " + myAfter + " before " + myBefore + ")";
    }
  }

  /** Adds copies of existing rows; the original row of each new row is in {@link #getOriginalRows()}. */
  public static class Copy extends Add {
    @Nullable
    private final LongLongMap myOriginalRows;

    /**
     * originalRows may be null; nothing checks that its keys are rows of the fragment.
     */
    public Copy(@NotNull ItemForest fragment, long under, long after, long before, @Nullable LongLongMap originalRows) {
      super(fragment, under, after, before);
      myOriginalRows = originalRows;
    }

    /** New row ID (in the fragment) to the ID of the row it copies. */
    @Nullable
    public LongLongMap getOriginalRows() {
      return myOriginalRows;
    }

    @Override
    public void accept(@NotNull Visitor visitor) throws StructureException {
      // Needed: without this override a Copy would reach visit(Add).
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "copy(" + getFragment() + " under " + getUnder() + " after " + getAfter() + " before " + getBefore() + ")";
    }
  }

  /** Moves rows (with their subtrees) to a new place, keeping their order. */
  public static class Move extends ForestAction {
    @NotNull
    private final LongList myRowIds;
    private final long myUnder;
    private final long myAfter;
    private final long myBefore;

    /**
     * The row list is kept as given, not copied.
     */
    public Move(@NotNull LongList rowIds, long under, long after, long before) {
      myRowIds = rowIds;
      myUnder = under;
      myAfter = after;
      myBefore = before;
    }

    @NotNull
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

    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "move(" + myRowIds + " under " + myUnder + " after " + myAfter + " before " + myBefore + ")";
    }
  }

  /** Removes rows with their subtrees. */
  public static class Remove extends ForestAction {
    @NotNull
    private final LongList myRowIds;

    /**
     * The row list is kept as given, not copied.
     */
    public Remove(@NotNull LongList rowIds) {
      myRowIds = rowIds;
    }

    /**
     * Varargs form; a call with no ids gives an empty row list.
     */
    public Remove(long... rowIds) {
      this(LongArray.create(rowIds));
    }

    @NotNull
    public LongList getRowIds() {
      return myRowIds;
    }

    public void accept(@NotNull Visitor visitor) throws StructureException {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "remove(" + myRowIds + ")";
    }
  }
}
