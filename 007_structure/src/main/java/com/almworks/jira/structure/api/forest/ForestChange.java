package com.almworks.jira.structure.api.forest;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;

/**
 * One change of a forest: rows added, moved, removed or reordered under a parent. Positions are given by
 * the parent ({@code under}, 0 for the top level) and the preceding sibling ({@code after}, 0 for the first place).
 */
public abstract class ForestChange {
  /**
   * Private so that only the four nested kinds below can extend this class, which is what Visitor
   * relies on.
   */
  private ForestChange() {
  }

  @NotNull
  public static ForestChange add(long under, long after, @NotNull Forest forest) {
    return new Add(forest, under, after);
  }

  @NotNull
  public static ForestChange move(long under, long after, @NotNull LongList movedRows) {
    return new Move(movedRows, under, after);
  }

  @NotNull
  public static ForestChange remove(@NotNull LongList removedRows) {
    return new Remove(removedRows);
  }

  @NotNull
  public static ForestChange reorder(long under, @NotNull LongList children) {
    return new Reorder(under, children);
  }

  /**
   * Each kind calls the Visitor method for its own type, so a visitor handles every kind without
   * casts.
   */
  public abstract void accept(@NotNull Visitor visitor);

  /**
   * Makes this change on the forest.
   *
   * @throws StructureRuntimeException if the forest has no place for the change (for example, the parent is missing)
   */
  public abstract void apply(@NotNull ArrayForest forest);

  public interface Visitor {
    void visit(Add add);

    void visit(Move move);

    void visit(Remove remove);

    void visit(Reorder reorder);
  }

  public static final class Add extends ForestChange {
    @NotNull
    private final Forest myAddedForest;
    private final long myUnder;
    private final long myAfter;

    public Add(@NotNull Forest addedForest, long under, long after) {
      myAddedForest = addedForest;
      myUnder = under;
      myAfter = after;
    }

    @NotNull
    public Forest getAddedForest() {
      return myAddedForest;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }

    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    public void apply(@NotNull ArrayForest forest) {
      try {
        forest.mergeForest(myAddedForest, myUnder, myAfter);
      } catch (StructureException e) {
        // apply declares no checked exception, so the failure is wrapped and the message names
        // this change.
        throw new StructureRuntimeException("cannot apply " + this, e);
      }
    }

    @Override
    public String toString() {
      return "add(" + myAddedForest + " under " + myUnder + " after " + myAfter + ")";
    }
  }

  public static final class Move extends ForestChange {
    @NotNull
    private final LongList myMovedRows;
    private final long myUnder;
    private final long myAfter;

    public Move(@NotNull LongList movedRows, long under, long after) {
      myMovedRows = movedRows;
      myUnder = under;
      myAfter = after;
    }

    /** The moved rows (each with its subtree), in their new order. */
    @NotNull
    public LongList getMovedRows() {
      return myMovedRows;
    }

    public long getUnder() {
      return myUnder;
    }

    public long getAfter() {
      return myAfter;
    }

    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    public void apply(@NotNull ArrayForest forest) {
      // The first row goes after myAfter and each next one after the row moved before it. The rows
      // end up side by side in list order: moving [5, 7] after 3 gives 3, 5, 7.
      long after = myAfter;
      try {
        for (LongIterator it : myMovedRows) {
          forest.moveSubtree(it.value(), myUnder, after);
          after = it.value();
        }
      } catch (StructureException e) {
        throw new StructureRuntimeException("cannot apply " + this, e);
      }
    }

    @Override
    public String toString() {
      return "move(" + myMovedRows + " under " + myUnder + " after " + myAfter + ")";
    }
  }

  public static final class Remove extends ForestChange {
    @NotNull
    private final LongList myRemovedRows;

    public Remove(@NotNull LongList removedRows) {
      myRemovedRows = removedRows;
    }

    /** The removed rows, subtrees included. */
    @NotNull
    public LongList getRemovedRows() {
      return myRemovedRows;
    }

    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    public void apply(@NotNull ArrayForest forest) {
      for (LongIterator it : myRemovedRows) {
        // Rows already gone are skipped, for example one inside a subtree removed earlier in this
        // same list.
        if (forest.containsRow(it.value())) forest.removeSubtree(it.value());
      }
    }

    @Override
    public String toString() {
      return "remove(" + myRemovedRows + ")";
    }
  }

  public static final class Reorder extends ForestChange {
    private final long myUnder;
    @NotNull
    private final LongList myChildren;

    public Reorder(long under, @NotNull LongList children) {
      myUnder = under;
      // Taken through LongArray.copy, unlike Move and Remove, which keep the caller's list as
      // given.
      myChildren = LongArray.copy(children);
    }

    public long getUnder() {
      return myUnder;
    }

    /** The children of the parent in their new order. */
    @NotNull
    public LongList getChildren() {
      return myChildren;
    }

    public void accept(@NotNull Visitor visitor) {
      visitor.visit(this);
    }

    public void apply(@NotNull ArrayForest forest) {
      // Starts at 0 so the first listed child takes the first place, and each next one follows the
      // previous. This gives the listed order.
      long after = 0;
      try {
        for (LongIterator it : myChildren) {
          forest.moveSubtree(it.value(), myUnder, after);
          after = it.value();
        }
      } catch (StructureException e) {
        throw new StructureRuntimeException("cannot apply " + this, e);
      }
    }

    @Override
    public String toString() {
      return "reorder(" + myUnder + ": " + myChildren + ")";
    }
  }
}
