/*
 * Runs ManualSorter over a forest and turns user actions on sorted rows into stored order updates.
 * generate passes the sorter's sibling callback to reorder, while handleDomainAction sends add,
 * copy, move and remove actions to a new ManualSorterUpdater bound to this generator id and its
 * row.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.SiblingsSorter;
import com.almworks.jira.structure.forest.gfs.SorterDriver;
import com.almworks.jira.structure.generator.ResolvedGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManualSorterDriver extends SorterDriver {

  public ManualSorterDriver(ResolvedGenerator<? extends StructureGenerator.Sorter> rg, long generatorId) {
    super(rg, generatorId);
  }

  @Override
  public void generate(@NotNull ArrayForest input, @NotNull GeneratorDriver.RefreshContext context) {
    // The cast requires the resolved generator to be a ManualSorter; anything else fails with
    // ClassCastException.
    SiblingsSorter siblingsSorter = ((ManualSorter) myGenerator).getSiblingsSorter(myGeneratorId);
    reorder(input, siblingsSorter, context);
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull GeneratorDriver.ActionContext context) {
    action.accept(new DomainAction.Visitor<Void>() {
      @Override
      public Void visit(@NotNull DomainAction.Add add) {
        return handleUpdate(add, context);
      }

      @Override
      public Void visit(@NotNull DomainAction.Copy copy) {
        // Copies are treated as adds of the same rows.
        return visit(copy.asAdd());
      }

      @Override
      public Void visit(@NotNull DomainAction.Move move) {
        return handleUpdate(move, context);
      }

      @Override
      public Void visit(@NotNull DomainAction.Remove remove) {
        return handleUpdate(remove, context);
      }
    });
  }

  @Nullable
  private Void handleUpdate(@NotNull DomainAction update, @NotNull GeneratorDriver.ActionContext context) {
    ((ManualSorter) myGenerator)
        .createManualUpdateHandler(myGeneratorId, myRowId)
        .onUpdate(update, context);
    // The visitor's return type is Void, so null is the only value to return.
    return null;
  }

  /**
   * The reordering effect, with its reverse, is registered through the updater's onUpdate, so this
   * driver offers no reversal of its own.
   */
  @Override
  public boolean canReverse() {
    //we've add our effect in onUpdate method
    return false;
  }
}
