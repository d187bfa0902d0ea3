/*
 * Builds the list of changes that undo a given list of changes. Each change is visited in order
 * and its inverse is appended, and the result is then reversed so the undo runs last change first.
 * A copy of the original adjustment list is kept so that undoing a removal can put the adjustment
 * back in its old position.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class ChangeInverter implements AdjustmentChange.Visitor {
  private final List<Adjustment> myOriginal;
  private final List<AdjustmentChange> myInverse = new ArrayList<>();

  private ChangeInverter(List<Adjustment> original) {
    // Copied because removals during inversion shrink this list, and the caller's list must not
    // change.
    myOriginal = new ArrayList<>(original);
  }

  public void visit(@NotNull AdjustmentChange.Add add) {
    myInverse.add(AdjustmentChange.remove(add.getAdjustment(), add.getTransientData()));
  }

  public void visit(@NotNull AdjustmentChange.Remove remove) {
    // Finds the removed adjustment by id. The inverse adds it back and then moves it after its
    // former predecessor (null when it was first). Example: with [A,B,C], removing B emits move(B,
    // null, A) and then add(B), which the final reversal orders as add B, then move it after A.
    // Removing B from the copy keeps positions correct for later removals. If B is not found, only
    // the add is emitted.
    for (int i = 0; i < myOriginal.size(); i++) {
      if (myOriginal.get(i).getId() == remove.getAdjustment().getId()) {
        myInverse.add(AdjustmentChange.move(remove.getAdjustment(), null, i == 0 ? null : myOriginal.get(i - 1)));
        myOriginal.remove(i);
        break;
      }
    }
    myInverse.add(AdjustmentChange.add(remove.getAdjustment(), remove.getTransientData()));
  }

  public void visit(@NotNull AdjustmentChange.Replace replace) {
    myInverse.add(AdjustmentChange.replace(
      replace.getNewAdjustment(), replace.getNewTransientData(), replace.getOldAdjustment(),
      replace.getOldTransientData()));
  }

  public void visit(@NotNull AdjustmentChange.Move move) {
    myInverse.add(AdjustmentChange.move(move.getAdjustment(), move.getNewAfter(), move.getOldAfter()));
  }

  /**
   * An expectation is undone by replacing the adjustment with itself, going from null transient
   * data back to the data it had.
   */
  public void visit(@NotNull AdjustmentChange.Expect expect) {
    myInverse.add(AdjustmentChange.replace(
      expect.getAdjustment(), null, expect.getAdjustment(), expect.getTransientData()));
  }

  @NotNull
  public static List<AdjustmentChange> invert(@NotNull List<AdjustmentChange> changes, @NotNull List<Adjustment> original) {
    ChangeInverter inverter = new ChangeInverter(original);
    changes.forEach(c -> c.accept(inverter));
    // The result is reversed and copied into a new mutable list.
    return new ArrayList<>(Lists.reverse(inverter.myInverse));
  }
}
