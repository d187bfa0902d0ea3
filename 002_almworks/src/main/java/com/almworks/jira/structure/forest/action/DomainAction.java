package com.almworks.jira.structure.forest.action;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change of a forest as the user means it, given to generators to handle: a fragment added, copied, moved or
 * removed, with its rows and positions. "From" positions are where the fragment was: as the unadjusted forest shows
 * it, and as the current (adjusted) forest shows it.
 */
public abstract class DomainAction {
  @NotNull
  private final StructureRow myRow;
  @NotNull
  private final ItemForest myFragment;

  /**
   * Private, so only the nested classes below can extend DomainAction.
   */
  private DomainAction(@NotNull StructureRow row, @NotNull ItemForest fragment) {
    myRow = row;
    myFragment = fragment;
  }

  /** @return the fragment's root row (the first one) */
  @NotNull
  public StructureRow getRow() {
    return myRow;
  }

  /** @return the rows that the action adds, copies, moves or removes, with their subtrees */
  @NotNull
  public ItemForest getFragment() {
    return myFragment;
  }

  /** @return where the fragment goes; null for a removal */
  @Nullable
  public StructurePosition getPositionTo() {
    // Null here; Add, Copy and Move override it.
    return null;
  }

  /** @return where the fragment was in the unadjusted forest; null for an addition */
  @Nullable
  public StructurePosition getPositionFrom() {
    // Null here; Move and Remove override it.
    return null;
  }

  /** @return where the fragment was in the current forest; null for an addition */
  @Nullable
  public StructurePosition getAdjustedFrom() {
    // Null here; Move and Remove override it.
    return null;
  }

  /**
   * Calls the visitor method for the concrete subclass and returns its result.
   */
  public abstract <R> R accept(@NotNull Visitor<R> visitor);

  public interface Visitor<R> {
    R visit(@NotNull Add add);

    R visit(@NotNull Copy copy);

    R visit(@NotNull Move move);

    R visit(@NotNull Remove remove);
  }

  private static StructureRow firstRow(ItemForest fragment) {
    // The root is the row at index 0, so the fragment must have at least one row.
    return fragment.getRow(fragment.getForest().getRow(0));
  }

  @NotNull
  public static Add add(@NotNull ItemForest fragment, @NotNull StructurePosition to) {
    // A plain addition: adopt is false.
    return new Add(firstRow(fragment), fragment, to, false);
  }

  /** An addition of rows that leave another generator's part of the forest (the other part of a move) */
  @NotNull
  public static Add adopt(@NotNull ItemForest fragment, @NotNull StructurePosition to) {
    return new Add(firstRow(fragment), fragment, to, true);
  }

  @NotNull
  public static Copy copy(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull LongObjMap<StructureRow> originalRows) {
    return new Copy(firstRow(fragment), fragment, to, originalRows);
  }

  @NotNull
  public static Move move(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from,
    @NotNull StructurePosition to)
  {
    // Without an adjusted position, the unadjusted one is used for both.
    return new Move(row, fragment, from, from, to);
  }

  @NotNull
  public static Move move(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from,
    @NotNull StructurePosition adjustedFrom, @NotNull StructurePosition to)
  {
    return new Move(row, fragment, from, adjustedFrom, to);
  }

  @NotNull
  public static Remove remove(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from) {
    // Without an adjusted position, the unadjusted one is used for both; disown is false.
    return new Remove(row, fragment, from, from, false);
  }

  /** A removal of rows that go to another generator's part of the forest (the other part of a move) */
  @NotNull
  public static Remove disown(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from) {
    return new Remove(row, fragment, from, from, true);
  }

  @NotNull
  public static Remove remove(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from,
    @NotNull StructurePosition adjustedFrom)
  {
    return new Remove(row, fragment, from, adjustedFrom, false);
  }

  public static class Add extends DomainAction {
    @NotNull
    private final StructurePosition myTo;
    private final boolean myAdopt;

    private Add(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition to, boolean adopt) {
      super(row, fragment);
      myTo = to;
      myAdopt = adopt;
    }

    /**
     * Public form that takes the root row from the fragment.
     */
    public Add(@NotNull ItemForest fragment, @NotNull StructurePosition to, boolean adopt) {
      this(firstRow(fragment), fragment, to, adopt);
    }

    /** @return true if the rows come from another generator's part of the forest */
    public boolean isAdopt() {
      return myAdopt;
    }

    @NotNull
    @Override
    public StructurePosition getPositionTo() {
      return myTo;
    }

    @Override
    public <R> R accept(@NotNull Visitor<R> visitor) {
      return visitor.visit(this);
    }

    @Override
    public String toString() {
      return "add(" + getRow().getRowId() + " to " + myTo + ")";
    }
  }

  public static class Copy extends DomainAction {
    @NotNull
    private final StructurePosition myTo;
    @NotNull
    private final LongObjMap<StructureRow> myOriginalRows;

    private Copy(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition to,
      @NotNull LongObjMap<StructureRow> originalRows)
    {
      super(row, fragment);
      myTo = to;
      myOriginalRows = originalRows;
    }

    @NotNull
    @Override
    public StructurePosition getPositionTo() {
      return myTo;
    }

    /** @return for each fragment row, the row it was copied from */
    @NotNull
    public LongObjMap<StructureRow> getOriginalRows() {
      return myOriginalRows;
    }

    /** @return the same fragment and position as an addition */
    @NotNull
    public Add asAdd() {
      // Drops the original rows, and the result is never an adoption.
      return new Add(getRow(), getFragment(), myTo, false);
    }

    @Override
    public <R> R accept(@NotNull Visitor<R> visitor) {
      return visitor.visit(this);
    }

    @Override
    public String toString() {
      return "copy(" + getRow().getRowId() + " to " + myTo + ")";
    }
  }

  public static class Move extends DomainAction {
    @NotNull
    private final StructurePosition myFrom;
    @NotNull
    private final StructurePosition myAdjustedFrom;
    @NotNull
    private final StructurePosition myTo;

    /**
     * Unlike Add and Remove, this constructor is public; both "from" positions must be given.
     */
    public Move(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from,
      @NotNull StructurePosition adjustedFrom, @NotNull StructurePosition to)
    {
      super(row, fragment);
      myFrom = from;
      myAdjustedFrom = adjustedFrom;
      myTo = to;
    }

    @NotNull
    @Override
    public StructurePosition getPositionFrom() {
      return myFrom;
    }

    @NotNull
    @Override
    public StructurePosition getAdjustedFrom() {
      return myAdjustedFrom;
    }

    @NotNull
    @Override
    public StructurePosition getPositionTo() {
      return myTo;
    }

    @Override
    public <R> R accept(@NotNull Visitor<R> visitor) {
      return visitor.visit(this);
    }

    @Override
    public String toString() {
      return "move(" + getRow().getRowId() + " from " + myFrom + " to " + myTo + ")";
    }
  }

  public static class Remove extends DomainAction {
    @NotNull
    private final StructurePosition myFrom;
    @NotNull
    private final StructurePosition myAdjustedFrom;
    private final boolean myDisown;

    /**
     * Only the factory methods create removals, so each path sets disown explicitly.
     */
    private Remove(@NotNull StructureRow row, @NotNull ItemForest fragment, @NotNull StructurePosition from,
      @NotNull StructurePosition adjustedFrom, boolean disown)
    {
      super(row, fragment);
      myFrom = from;
      myAdjustedFrom = adjustedFrom;
      myDisown = disown;
    }

    /** @return true if the rows go to another generator's part of the forest */
    public boolean isDisown() {
      return myDisown;
    }

    @NotNull
    @Override
    public StructurePosition getPositionFrom() {
      return myFrom;
    }

    @NotNull
    @Override
    public StructurePosition getAdjustedFrom() {
      return myAdjustedFrom;
    }

    @Override
    public <R> R accept(@NotNull Visitor<R> visitor) {
      return visitor.visit(this);
    }

    @Override
    public String toString() {
      return "remove(" + getRow().getRowId() + " from " + myFrom + ")";
    }
  }
}
